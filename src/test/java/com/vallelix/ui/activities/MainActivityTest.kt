/*
 * Drives MainActivity end to end against a per-test TestServer. launch stubs the network, its
 * features and the current user. Tests then either watch the views or send timeline actions
 * straight into the activity's interactor and await the results. The server's request log shows
 * which calls were made, and fixed sleeps back up the checks that a call never happens. Routes
 * stay in place for the whole test, so a later launch sees what earlier steps set.
 */
package com.vallelix.ui.activities

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.vallelix.TestServer
import com.vallelix.TestServer.Companion.network
import com.vallelix.TestServer.Companion.waitUntil
import com.vallelix.ui.fragments.DebugFragment
import com.vallelix.ui.navigation.NavigateToCompose
import com.vallelix.ui.view.infinitePager.NumberIndicator
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.timeline.TimelineAction.LoadComposeOptions
import com.vallelix.viewmodel.timeline.TimelineAction.LoadData
import com.vallelix.viewmodel.timeline.TimelineAction.LoadMore
import com.vallelix.viewmodel.timeline.TimelineAction.OpenComposeScreen
import com.vallelix.viewmodel.timeline.TimelineRestriction.AnonymizedProfile
import com.vallelix.viewmodel.timeline.TimelineRestriction.BlockedForExternalUser
import com.vallelix.viewmodel.timeline.TimelineResult.ComposeOptions
import com.vallelix.viewmodel.timeline.TimelineResult.LoadingSucceed
import com.vallelix.viewmodel.timeline.TimelineResult.TimelineRestricted
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import nl.vallelix.suitsupply.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own started server, and the API
     * property points at it before any activity exists.
     */
    private val api = TestServer().start()

    @After
    fun tearDown() = api.server.shutdown()

    private fun message(eid: String, date: Long) =
        """{"eid":"$eid","networkEid":"n1","containerEid":"n1","text":"Text $eid","date":$date}"""

    /**
     * features holds the network's feature toggles as JSON; the default has none.
     */
    private fun launch(features: String = "{}"): MainActivity {
        api.routes["GET /networks"] = 200 to "[${network("n1")}]"
        api.routes["GET /networks/n1/features"] = 200 to features
        api.routes["GET /networks/n1/me"] = 200 to """{"eid":"u1","name":"Ann","userState":"ACTIVE"}"""
        val activity = Robolectric.buildActivity(MainActivity::class.java).also {
            // commit() writes the chosen network before setup runs the lifecycle, so the activity
            // starts on n1.
            it.get().getSharedPreferences("vallelix", 0).edit().putString("network_eid", "n1").commit()
        }.setup().get()
        // Blocks until the network list is stored, so later steps can rely on its permissions.
        activity.networkRepository.loadNetworks().blockingGet()
        return activity
    }

    /** What the activity's interactor gives for [actions], sent on a stream of their own. */
    private fun results(activity: MainActivity, vararg actions: Action) =
        Observable.fromArray(*actions).concatWith(Observable.never()).compose(activity.interactor.actionProcessor()).test()

    /**
     * Matches results by equality, so data classes compare by value. It waits up to ten seconds.
     */
    private fun io.reactivex.rxjava3.observers.TestObserver<Result>.awaitResult(result: Result) =
        waitUntil { values().contains(result) }

    @Test
    fun theTimelineShowsItsMessagesAndLoadsTheOlderPageAtTheEnd() {
        api.routes["GET /networks/n1/messages"] = 200 to "[${message("m2", 2000)},${message("m1", 1000)}]"
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.messagesRecyclerView)
        // Messages dated 2000 and 1000 are shown, and the next page is requested before 1000, the
        // oldest shown date.
        waitUntil { list.adapter!!.itemCount == 2 && api.requested("GET /networks/n1/messages?container=n1&before=1000") }
        waitUntil { activity.findViewById<View>(R.id.horizontalProgressBar).visibility == View.GONE }
        // With no feature toggles, the pinned messages are never fetched.
        assertFalse(api.requested("GET /networks/n1/pinned"))
    }

    @Test
    fun aFailedPageIsShown() {
        api.routes["GET /networks/n1/messages"] = 500 to ""
        val activity = launch()
        val status = activity.findViewById<TextView>(R.id.statusTextView)
        // A 500 on the messages call must end in the failure text.
        waitUntil { status.text == activity.getString(R.string.TIMELINE_LOADING_FAILED) }
    }

    @Test
    fun withMultiplePinsThePinnedMessagesShowAndTheIndicatorFollowsThePages() {
        api.routes["GET /networks/n1/pinned"] = 200 to "[${message("p1", 3)},${message("p2", 2)},${message("p3", 1)}]"
        val activity = launch("""{"multiple_pins":true}""")
        val indicator = activity.findViewById<NumberIndicator>(R.id.pinnedIndicator)
        waitUntil { indicator.visibility == View.VISIBLE }
        val label = indicator.getChildAt(0) as TextView
        // The label shows the page index plus one over the count, so index 0 gives 1/3.
        assertEquals("1/3", label.text)
        // Setting the page on the main thread fires onPageSelected at once, so no wait is needed.
        activity.findViewById<ViewPager>(R.id.pinnedViewPager).currentItem = 1
        assertEquals("2/3", label.text)
    }

    @Test
    fun aUsersOwnTimelineIsRestrictedAndExternalUsersComeFirst() {
        api.routes["GET /users/u2"] = 200 to """{"eid":"u2","name":"Bob","userState":"ANONYMIZED"}"""
        val activity = launch()
        val userTimeline = LoadData("n1", "u2", userEid = "u2")
        // The network still grants access_network_users here, so the anonymized profile decides.
        results(activity, userTimeline).awaitResult(TimelineRestricted(AnonymizedProfile))
        // Reloading the networks without any permissions makes the user external, which wins over
        // the anonymized profile.
        api.routes["GET /networks"] = 200 to """[{"eid":"n1","name":"Net","passwordRequired":false}]"""
        activity.networkRepository.loadNetworks().blockingGet()
        results(activity, userTimeline).awaitResult(TimelineRestricted(BlockedForExternalUser))
    }

    @Test
    fun nothingLoadsForAGroupUntilItsPermissionIsKnown() {
        val activity = launch()
        val loadMore = LoadMore("n1", "g1", groupEid = "g1")
        // With no route for g1, LoadMore alone must not fetch g1's messages within half a second.
        results(activity, loadMore)
        Thread.sleep(500)
        assertFalse(api.requested("GET /networks/n1/messages?container=g1"))
        api.routes["GET /groups/g1"] = 200 to """{"eid":"g1","name":"G","type":"team","permissions":["view_group_time"]}"""
        // Once the group grants view_group_time, LoadData followed by LoadMore on a fresh stream
        // does fetch them.
        results(activity, LoadData("n1", "g1", groupEid = "g1"), loadMore)
        waitUntil { api.requested("GET /networks/n1/messages?container=g1") }
    }

    @Test
    fun aGroupOpenedBeforeNoLongerGrantsThePermission() {
        val activity = launch()
        // g1 grants view_group_time, while g2 has a single empty permission.
        for ((eid, permission) in listOf("g1" to "view_group_time", "g2" to "")) api.routes["GET /groups/$eid"] =
            200 to """{"eid":"$eid","name":"G","type":"team","permissions":["$permission"]}"""
        val actions = PublishSubject.create<Action>()
        val results = actions.compose(activity.interactor.actionProcessor()).test()
        fun loaded(eid: String) = waitUntil { results.values().any { (it as? LoadingSucceed)?.group?.eid == eid } }
        actions.onNext(LoadData("n1", "g1", groupEid = "g1"))
        loaded("g1")
        actions.onNext(LoadData("n1", "g2", groupEid = "g2"))
        // This is sent before g2 has loaded; the earlier grant for g1 must not carry over to g2.
        actions.onNext(LoadMore("n1", "g2", groupEid = "g2"))
        loaded("g2")
        Thread.sleep(500)
        assertFalse(api.requested("GET /networks/n1/messages?container=g2"))
    }

    @Test
    fun theToggleChoosesHowComposeOptionsLoadAFailureGivesNoneAndComposeNavigates() {
        val options = LoadComposeOptions("n1", null, "n1")
        // Without the toggle, the options come from the network's post_message permission, giving
        // only message.
        results(launch(), options).awaitResult(ComposeOptions(listOf("message")))
        api.routes["GET /networks/n1/postable"] = 200 to """["poll"]"""
        // A second activity with the postable_options_endpoint toggle asks the server instead.
        val activity = launch("""{"postable_options_endpoint":true}""")
        results(activity, options).awaitResult(ComposeOptions(listOf("poll")))
        api.routes["GET /networks/n1/postable"] = 500 to ""
        // A server failure gives an empty option list rather than an error.
        results(activity, options).awaitResult(ComposeOptions(emptyList()))
        // A compose for group g1 without a user navigates with hasRecipient true.
        results(activity, OpenComposeScreen("g1", "g1", null, "poll"))
            .awaitResult(MessageDetailResult.Navigation(NavigateToCompose("g1", true, "poll")))
    }

    @Test
    fun theDebugPanelSavesLocalTogglesAndShowsTheNetworksReadOnly() {
        val activity = launch("""{"search_v2":true}""")
        shadowOf(activity).clickMenuItem(R.id.action_debug)
        // Idling the main looper lets the fragment transaction commit before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val panel = activity.supportFragmentManager.findFragmentByTag(DebugFragment.TAG) as DebugFragment
        fun rows(layout: Int) = panel.requireView().findViewById<LinearLayout>(layout)
        // Finds the row whose first child's text equals label and returns its second child, the
        // switch.
        fun switch(layout: Int, label: String) = rows(layout).let { r -> (0 until r.childCount).map { r.getChildAt(it) as LinearLayout } }
            .first { (it.getChildAt(0) as TextView).text == label }.getChildAt(1) as SwitchCompat
        waitUntil { rows(R.id.networkTogglesLinearLayout).childCount == 3 }
        val networkSearch = switch(R.id.networkTogglesLinearLayout, "search_v2")
        // Network toggles are shown as the server set them and cannot be changed.
        assertTrue(networkSearch.isChecked && !networkSearch.isEnabled)
        switch(R.id.togglesLayout, "multiplePins").isChecked = true
        panel.requireView().findViewById<Button>(R.id.applyButtonLocal).performClick()
        // The applied local multiplePins toggle shows up in the combined toggles.
        assertTrue(panel.featureToggleRepository.observeCombinedToggles().blockingFirst().multiplePins)
    }
}
