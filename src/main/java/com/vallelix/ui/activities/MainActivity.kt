/*
 * Shows the timeline of the stored network, with pinned messages in a pager above it. Actions go
 * into a PublishSubject, pass through the injected TimelineInteractor, and come back as results
 * that render updates on the main thread. Opening the screen sends LoadData and then LoadMore.
 * Reaching the bottom of the list sends LoadMore again with the oldest shown date, at most once
 * for each date.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.vallelix.controller.adapter.delegates.renderers.embeds.EmbedGifRenderer
import com.vallelix.controller.adapter.delegates.renderers.embeds.EmbedLinkRenderer
import com.vallelix.extensions.visible
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.fragments.DebugFragment
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.view.infinitePager.NumberIndicator
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.timeline.TimelineAction.LoadData
import com.vallelix.viewmodel.timeline.TimelineAction.LoadMore
import com.vallelix.viewmodel.timeline.TimelineInteractor
import com.vallelix.viewmodel.timeline.TimelineRestriction
import com.vallelix.viewmodel.timeline.TimelineResult
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import javax.inject.Inject
import nl.vallelix.suitsupply.R

/** The timeline of the network that NavigationService stored. */
class MainActivity : AppCompatActivity() {

    companion object {
        fun getStartIntent(context: Context) = Intent(context, MainActivity::class.java)
    }

    @Inject
    lateinit var interactor: TimelineInteractor
    @Inject
    lateinit var networkRepository: NetworkRepositoryRx

    /**
     * Actions sent before the subscription exists are dropped, so onCreate subscribes before
     * sending any.
     */
    private val actions = PublishSubject.create<Action>()
    private val disposables = CompositeDisposable()
    private val messagesAdapter = MessagesAdapter()
    /**
     * The last pinned list shown, so an identical list does not rebuild the pager.
     */
    private var pinnedMessages = emptyList<MessageModel>()
    /**
     * The `before` date already requested, so repeated scroll events at the bottom ask for a page
     * only once.
     */
    private var requestedBeforeDate: Long? = null
    private lateinit var networkEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, as Dagger Android expects, so the fields are set
        // before anything restored with the activity runs.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Throws if no network has been stored; this screen expects one to be chosen first.
        networkEid = networkRepository.activeNetworkEid!!
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        NetworkColorUtils.setDefaultProgressBarColor(findViewById(R.id.horizontalProgressBar))

        val recyclerView = findViewById<RecyclerView>(R.id.messagesRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = messagesAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list is at its bottom. The event can
                // fire many times there; loadOlderMessages filters the repeats.
                if (!recyclerView.canScrollVertically(1)) loadOlderMessages()
            }
        })

        // Errors from the stream are rendered as LoadingFailed by the same render method, on the
        // main thread.
        disposables += actions.compose(interactor.actionProcessor())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::render) { render(TimelineResult.LoadingFailed(it)) }
        // Sent only now, after the subscription above exists.
        actions.onNext(LoadData(networkEid, networkEid))
        actions.onNext(LoadMore(networkEid, networkEid))
    }

    override fun onDestroy() {
        // Disposes the action pipeline so no results reach a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the debug item is handled here; all other items go to the default handling.
        if (item.itemId != R.id.action_debug) return super.onOptionsItemSelected(item)
        DebugFragment.newInstance(networkEid).show(supportFragmentManager, DebugFragment.TAG)
        return true
    }

    /** At the end of the list, asks once for the page older than the oldest message shown. */
    private fun loadOlderMessages() {
        // The adapter's last item is the oldest shown message. An empty list has no date, so
        // nothing is requested.
        val oldestDate = messagesAdapter.messages.lastOrNull()?.date ?: return
        // Example: the oldest date is 1000 and 1000 was already requested, so this returns. After
        // a new page changes the last item to 900, the next bottom scroll asks for messages before
        // 900.
        if (oldestDate == requestedBeforeDate) return
        requestedBeforeDate = oldestDate
        actions.onNext(LoadMore(networkEid, networkEid, loadBeforeDate = oldestDate))
    }

    private fun render(result: Result) {
        val progressBar = findViewById<ProgressBar>(R.id.horizontalProgressBar)
        when (result) {
            TimelineResult.LoadingStarted -> progressBar.visible = true
            TimelineResult.LoadingFinished -> progressBar.visible = false
            is TimelineResult.LoadingSucceed -> {
                // Replaces the whole list, so each result must carry the full timeline and not
                // just the new page.
                messagesAdapter.messages = result.timeline
                messagesAdapter.notifyDataSetChanged()
                showPinnedMessages(result.pinnedMessages)
            }
            is TimelineResult.TimelineRestricted -> showStatus(
                if (result.restriction == TimelineRestriction.BlockedForExternalUser) R.string.TIMELINE_BLOCKED_FOR_EXTERNAL_USER
                else R.string.TIMELINE_ANONYMIZED_PROFILE
            )
            is TimelineResult.LoadingFailed -> {
                // Hides the progress bar too, since a failure may arrive without a LoadingFinished
                // result.
                progressBar.visible = false
                showStatus(R.string.TIMELINE_LOADING_FAILED)
            }
        }
    }

    private fun showStatus(text: Int) {
        // Nothing in this class hides the status text again once it has been shown.
        findViewById<TextView>(R.id.statusTextView).apply {
            setText(text)
            visible = true
        }
    }

    private fun showPinnedMessages(pinned: List<MessageModel>) {
        // Compares by content, so an equal list keeps the current pager and its page position.
        if (pinned == pinnedMessages) return
        pinnedMessages = pinned
        val pager = findViewById<ViewPager>(R.id.pinnedViewPager)
        // Each page is a plain TextView. instantiateItem returns the view itself as the page key,
        // which is why isViewFromObject can compare the two directly.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pinned.size
            override fun isViewFromObject(view: View, item: Any) = view == item
            override fun instantiateItem(container: ViewGroup, position: Int) =
                TextView(container.context).apply {
                    text = pinned[position].text
                    container.addView(this)
                }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        val indicator = findViewById<NumberIndicator>(R.id.pinnedIndicator)
        // The indicator is rebound because the pager now has a new adapter.
        indicator.setViewPager(pager)
        // An empty list hides both the pager and its indicator.
        pager.visible = pinned.isNotEmpty()
        indicator.visible = pinned.isNotEmpty()
    }

    /**
     * An inner class, so click handling can call the activity's startActivity.
     */
    private inner class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {
        var messages = emptyList<MessageModel>()

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView: TextView = view.findViewById(R.id.messageTextView)
            val linkEmbed: View = view.findViewById(R.id.linkEmbed)
            val gifEmbed: View = view.findViewById(R.id.gifEmbed)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val message = messages[position]
            holder.textView.text = message.text
            val attachment = message.attachment
            // A null attachment hides both embeds; otherwise only the embed matching the gif flag
            // is shown.
            holder.gifEmbed.visible = attachment?.gif == true
            holder.linkEmbed.visible = attachment?.gif == false
            when {
                attachment == null -> Unit
                attachment.gif -> EmbedGifRenderer(holder.gifEmbed).render(attachment)
                else -> EmbedLinkRenderer(holder.linkEmbed) {
                    // The clicked item is cast to a URL attachment, and its url is opened with
                    // ACTION_VIEW.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse((it as AttachmentUiModel.Url).url)))
                }.render(attachment)
            }
        }

        override fun getItemCount() = messages.size
    }
}
