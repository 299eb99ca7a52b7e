/*
 * Robolectric tests that run SelectNetworkActivity against a local test server. Each test sets a
 * canned status and body for GET /networks, launches the activity, and waits for its asynchronous
 * result to appear. The cases are: one network opens MainActivity and stores the count, a 401
 * shows a toast and restarts with a cleared task, and a failed connection shows the retry view,
 * whose snackbar action reloads.
 */
package com.vallelix.ui.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.TestServer
import com.vallelix.TestServer.Companion.network
import com.vallelix.TestServer.Companion.waitUntil
import com.google.android.material.R as MaterialR
import nl.vallelix.suitsupply.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectNetworkActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * routes, and tearDown shuts that server down.
     */
    private val api = TestServer().start()

    @After
    fun tearDown() = api.server.shutdown()

    /**
     * setup() runs the activity through create, start and resume, so the network request is
     * already under way when get() returns.
     */
    private fun launch() = Robolectric.buildActivity(SelectNetworkActivity::class.java).setup().get()

    @Test
    fun oneNetworkIsSelectedAtOnce() {
        api.routes["GET /networks"] = 200 to "[${network("n1")}]"
        val activity = launch()
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, activity.getSharedPreferences("vallelix", 0).getInt("network_count", 0))
    }

    @Test
    fun anExpiredSessionLogsOut() {
        api.routes["GET /networks"] = 401 to ""
        val activity = launch()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.ERROR_SESSION_EXPIRED), ShadowToast.getTextOfLatestToast())
        // The restart is read from the application's shadow, not the activity's.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SelectNetworkActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun aConnectionFailureShowsRetryAndTheSnackbarReloads() {
        api.routes["GET /networks"] = 0 to ""
        val activity = launch()
        waitUntil { activity.findViewById<View>(R.id.retryLayout).visibility == View.VISIBLE }
        val snackbarText = activity.findViewById<TextView>(MaterialR.id.snackbar_text)
        assertEquals(activity.getString(R.string.ERROR_NO_CONNECTION), snackbarText.text.toString())
        // The route is replaced before the click, so an item count of 2 shows the list was rebuilt
        // from the new reply.
        api.routes["GET /networks"] = 200 to "[${network("n1")},${network("n2")}]"
        activity.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        waitUntil { activity.findViewById<RecyclerView>(R.id.networksRecyclerView).adapter?.itemCount == 2 }
    }
}
