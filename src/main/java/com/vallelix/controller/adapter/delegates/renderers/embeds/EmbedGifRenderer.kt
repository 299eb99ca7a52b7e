/*
 * Renders a URL attachment as a GIF that starts out stopped, with a still preview loaded as a
 * bitmap and a play overlay shown over it. Tapping the overlay starts playback, and tapping the
 * animated view switches between playing and stopped. The visibility of the animated image view is
 * the only play state kept.
 */
package com.vallelix.controller.adapter.delegates.renderers.embeds

import android.view.View
import android.widget.ImageView
import com.vallelix.api.GlideApp
import com.vallelix.api.GlideRequest
import com.vallelix.api.GlideRequests
import com.vallelix.controller.adapter.delegates.renderers.Renderer
import com.vallelix.extensions.visible
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.vallelix.R
import nl.vallelix.suitsupply.R as SuitsupplyR

class EmbedGifRenderer(private val layout: View) : Renderer<AttachmentUiModel.Url> {
    private lateinit var item: AttachmentUiModel.Url

    private val glideRequests: GlideRequests = GlideApp.with(layout)

    override fun render(item: AttachmentUiModel.Url) {
        this.item = item

        // Every render resets to the stopped state, so a layout reused for another item never
        // keeps animating the previous item's GIF.
        stopGif()

        // Listeners are set again on each render and read the item field, so they always act on
        // the most recently rendered item.
        layout.findViewById<ImageView>(R.id.embedGifImageView).setOnClickListener { toggleGif() }
        layout.findViewById<ImageView>(R.id.playGifImageView).setOnClickListener { playGif() }
    }

    private fun toggleGif() {
        if (isGifPlaying()) {
            stopGif()
        } else {
            playGif()
        }
    }

    private fun stopGif() {
        layout.findViewById<ImageView>(R.id.playGifImageView).visible = true
        layout.findViewById<ImageView>(R.id.embedGifImageView).visible = false
        showGifThumbnail()
    }

    private fun playGif() {
        layout.findViewById<ImageView>(R.id.playGifImageView).visible = false

        layout.findViewById<ImageView>(R.id.embedGifImageView).visible = true

        glideRequests.asGif().loadInto(item.url, layout.findViewById(R.id.embedGifImageView))
    }

    /**
     * stopGif hides this view and playGif shows it, so its visibility doubles as the play flag.
     */
    private fun isGifPlaying(): Boolean {
        return layout.findViewById<ImageView>(R.id.embedGifImageView).visible
    }

    private fun showGifThumbnail() {
        // An empty thumbnail URL falls back to the full URL, e.g. "" gives item.url, and the
        // preview is then a still bitmap of the GIF itself.
        val url = item.thumbnailUrl.ifEmpty { null } ?: item.url

        val request = glideRequests.asBitmap()
            .placeholder(SuitsupplyR.drawable.image_placeholder)
        val view = layout.findViewById<ImageView>(R.id.embedPreviewImageView)

        request.loadInto(url, view)
    }

    /**
     * Both loads share this helper, so any failed load shows the broken-image drawable in the
     * target view.
     */
    private fun <T> GlideRequest<T>.loadInto(url: String, view: ImageView) =
        load(url)
            .error(SuitsupplyR.drawable.broken_image)
            .into(view)
}
