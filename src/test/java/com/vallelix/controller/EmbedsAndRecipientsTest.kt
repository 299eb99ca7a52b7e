/*
 * Checks two embed renderers and the recipient strings on layouts and resources inflated in
 * Robolectric, without any activity. The renderers are judged only through clicks on their views
 * and the visibilities that follow.
 */
package com.vallelix.controller

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.vallelix.controller.adapter.delegates.renderers.embeds.EmbedGifRenderer
import com.vallelix.controller.adapter.delegates.renderers.embeds.EmbedLinkRenderer
import com.vallelix.controller.recipient.RecipientsStringProvider
import com.vallelix.module.data.model.api.response.GroupTypeResponse
import com.vallelix.ui.models.AttachmentUiModel
import nl.vallelix.suitsupply.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmbedsAndRecipientsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Passing a parent gives the view proper layout params, while false keeps it unattached and
     * returns it.
     */
    private fun inflate(layout: Int) = LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)

    private fun View.visibilityOf(id: Int) = findViewById<View>(id).visibility

    @Test
    fun aLinkEmbedShowsItsTextsHidesEmptyOnesAndReportsClicks() {
        val layout = inflate(R.layout.embed_link)
        // The empty description must hide its view, while the provider text stays visible.
        val item = AttachmentUiModel.Url("https://example.org/", "", "Example", "", "example.org", false)
        var clicked: AttachmentUiModel? = null
        EmbedLinkRenderer(layout) { clicked = it }.render(item)
        assertEquals("Example", layout.findViewById<TextView>(R.id.messageEmbedUrlTitleTextView).text.toString())
        assertEquals(View.VISIBLE, layout.visibilityOf(R.id.messageEmbedUrlProviderTextView))
        assertEquals(View.GONE, layout.visibilityOf(R.id.messageEmbedUrlDescriptionTextView))
        // A tap on the embed's root must give the rendered item back to the callback.
        layout.performClick()
        assertEquals(item, clicked)
    }

    @Test
    fun tappingAGifPlaysItTappingAgainOrRenderingAnotherStopsIt() {
        val layout = inflate(R.layout.embed_gif)
        val renderer = EmbedGifRenderer(layout)
        renderer.render(AttachmentUiModel.Url("https://example.org/a.gif", "", "", "", "", true))
        layout.findViewById<View>(R.id.playGifImageView).performClick()
        assertEquals(View.VISIBLE, layout.visibilityOf(R.id.embedGifImageView))
        assertEquals(View.GONE, layout.visibilityOf(R.id.playGifImageView))
        layout.findViewById<View>(R.id.embedGifImageView).performClick()
        assertEquals(View.GONE, layout.visibilityOf(R.id.embedGifImageView))
        assertEquals(View.VISIBLE, layout.visibilityOf(R.id.playGifImageView))
        layout.findViewById<View>(R.id.playGifImageView).performClick()
        // The play tap just before ensures the reset is checked starting from a playing state.
        renderer.render(AttachmentUiModel.Url("https://example.org/b.gif", "", "", "", "", true))
        assertEquals(View.GONE, layout.visibilityOf(R.id.embedGifImageView))
        assertEquals(View.VISIBLE, layout.visibilityOf(R.id.playGifImageView))
    }

    @Test
    fun recipientTextsComeFromTheGroupTypesStrings() {
        val provider = RecipientsStringProvider(context)
        // Type id 7 is named team. The strings are built from that name: singular, plural, and
        // with the parent group.
        val types = listOf(GroupTypeResponse("7", "team"))
        assertEquals("Team", provider.getGroupTypeName("7", types))
        assertEquals("Post to a team", provider.getGroupTypeDescription("7", true, types))
        assertEquals("You may not post to this team", provider.getGroupTypeDescription("7", false, types))
        assertEquals("Teams", provider.getGroupTypeHeader("7", types))
        assertEquals("Teams in HQ", provider.getGroupTypeChildGroupsTitle("7", "HQ", types))
        // The id network maps to Everyone even with no types, and an unknown id gives null.
        assertEquals("Everyone", provider.getGroupTypeName("network", emptyList()))
        assertNull(provider.getGroupTypeName("8", types))
    }
}
