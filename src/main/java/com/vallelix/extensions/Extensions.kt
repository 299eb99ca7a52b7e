/*
 * Small helpers for views and nullable strings.
 */
package com.vallelix.extensions

import android.view.View

/**
 * Example: "" and null both give null, and "a" gives "a".
 */
fun String?.emptyToNull(): String? = if (isNullOrEmpty()) null else this

var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        // Hiding uses GONE, so the view also gives up its layout space. The getter reports false
        // for INVISIBLE as well.
        visibility = if (value) View.VISIBLE else View.GONE
    }
