package com.vallelix.ui.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.TestServer
import com.vallelix.TestServer.Companion.network
import com.vallelix.TestServer.Companion.waitUntil
import com.vallelix.ui.activities.password.SetPasswordActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectNetworkActivityTest {
    private val api = TestServer().start()

    @After
    fun tearDown() = api.server.shutdown()

    private fun launch() = Robolectric.buildActivity(SelectNetworkActivity::class.java).setup().get()

    private fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun selectingANetworkWalksPasswordTermsAndPrivacyThenOpensTheTimeline() {
        api.routes["GET /networks"] = 200 to "[${network("n1",
            ""","passwordRequired":true,"terms":{"name":"House rules","accepted":false},"privacyStatement":"We keep little."""")},${network("n2")}]"
        api.routes["POST /networks/n1/password"] = 200 to ""
        api.routes["POST /networks/n1/terms"] = 200 to ""
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.networksRecyclerView)
        waitUntil { list.adapter?.itemCount == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val passwordRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(931, passwordRequest.requestCode)
        val password = Robolectric.buildActivity(SetPasswordActivity::class.java, passwordRequest.intent).setup().get()
        password.findViewById<Button>(R.id.setPasswordButton).performClick()
        assertEquals(password.getString(R.string.SET_PASSWORD_EMPTY), ShadowToast.getTextOfLatestToast())
        password.findViewById<EditText>(R.id.passwordEditText).setText("secret")
        password.findViewById<Button>(R.id.setPasswordButton).performClick()
        waitUntil { password.isFinishing }
        assertTrue(api.requested("POST /networks/n1/password? {\"password\":\"secret\"}"))
        shadowOf(activity).receiveResult(passwordRequest.intent, Activity.RESULT_OK, shadowOf(password).resultIntent)

        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val terms = ShadowDialog.getLatestDialog() as AlertDialog
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it != terms && it.isShowing } == true }
        assertTrue(activity.getSharedPreferences("vallelix", 0).getBoolean("has_pending_terms", false))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
    }

    @Test
    fun oneNetworkIsSelectedAtOnce() {
        api.routes["GET /networks"] = 200 to "[${network("n1")}]"
        val activity = launch()
        waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
        assertEquals(1, activity.getSharedPreferences("vallelix", 0).getInt("network_count", 0))
    }

    @Test
    fun anExpiredSessionLogsOut() {
        api.routes["GET /networks"] = 401 to ""
        val activity = launch()
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.ERROR_SESSION_EXPIRED), ShadowToast.getTextOfLatestToast())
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
        api.routes["GET /networks"] = 200 to "[${network("n1")},${network("n2")}]"
        activity.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        waitUntil { activity.findViewById<RecyclerView>(R.id.networksRecyclerView).adapter?.itemCount == 2 }
    }
}
