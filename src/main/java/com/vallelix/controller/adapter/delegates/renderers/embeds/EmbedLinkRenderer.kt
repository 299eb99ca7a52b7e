/*
 * Fills a link-preview layout for a URL attachment with a bitmap thumbnail and title, description
 * and provider text. Each text view is hidden when its value is empty. A click anywhere on the
 * layout passes the last rendered item to the supplied listener.
 */
package com.vallelix.controller.adapter.delegates.renderers.embeds

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.Renderer
import com.vallelix.extensions.visible
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.vallelix.R
import nl.vallelix.suitsupply.R as SuitsupplyR

class EmbedLinkRenderer(
    private val layout: View,
    private val attachmentClickListener: (AttachmentUiModel) -> Unit = {}
) :
    Renderer<AttachmentUiModel.Url> {
    private lateinit var item: AttachmentUiModel.Url

    // Set only once, this listener reads the lateinit item, so render must run before the layout
    // can be clicked.
    init {
        layout.setOnClickListener { attachmentClickListener(item) }
    }

    override fun render(item: AttachmentUiModel.Url) {
        this.item = item

        GlideApp.with(layout).asBitmap().load(item.thumbnailUrl)
            .placeholder(SuitsupplyR.drawable.image_placeholder)
            .error(SuitsupplyR.drawable.broken_image)
            .into(layout.findViewById<ImageView>(R.id.messageEmbedUrlImageView))

        val urlTitleTextView: TextView = layout.findViewById(R.id.messageEmbedUrlTitleTextView)
        // Visibility is reassigned on every render, so a view hidden for one item shows again for
        // a later item with a non-empty title.
        urlTitleTextView.visible = item.title.length > 0
        urlTitleTextView.text = item.title

        val urlDescriptionTextView: TextView =
            layout.findViewById(R.id.messageEmbedUrlDescriptionTextView)
        urlDescriptionTextView.visible = item.description.length > 0
        urlDescriptionTextView.text = item.description

        val urlProviderTextView: TextView =
            layout.findViewById(R.id.messageEmbedUrlProviderTextView)
        urlProviderTextView.visible = item.providerUrl.length > 0
        urlProviderTextView.text = item.providerUrl
    }
}
