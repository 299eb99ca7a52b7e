package com.vallelix.api

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** Lets Glide's annotation processor generate GlideApp, GlideRequests and GlideRequest here. */
@GlideModule
class VallelixGlideModule : AppGlideModule()
