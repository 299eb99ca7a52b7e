/*
 * Holds what a rendered link attachment shows: its texts, preview image, provider and a GIF flag.
 */
package com.vallelix.ui.models

sealed class AttachmentUiModel {
    data class Url(
        val url: String,
        val thumbnailUrl: String,
        val title: String,
        val description: String,
        val providerUrl: String,
        val gif: Boolean
    ) : AttachmentUiModel()
}
