/*
 * Makes one Robolectric run through the real start flow. Each wait idles the main looper until a
 * view or dialog reaches the wanted state, because responses arrive from other threads. Results
 * between activities are handed over by hand, since each activity is built on its own.
 */
package com.vallelix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.TestServer.Companion.waitUntil
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.password.SetPasswordActivity
import java.io.File
import nl.vallelix.suitsupply.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, against the API stand-in in stubs/ (-Dstub.api, default http://localhost:8080/):
 * lists the networks, picks the first and walks its preconditions (an empty password is refused)
 * to the timeline, printing each screen and saving screenshots to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun start() {
        // The app finds its API through this property, so it is set before the first activity is
        // built.
        System.setProperty("vallelix.api", System.getProperty("stub.api", "http://localhost:8080/"))
        val select = Robolectric.buildActivity(SelectNetworkActivity::class.java).setup().get()
        val list = select.findViewById<RecyclerView>(R.id.networksRecyclerView)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        show(select, "networks")
        // The first row must be laid out; otherwise the view holder is null and !! fails the test.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val request = shadowOf(select).nextStartedActivityForResult
        assertEquals(931, request.requestCode)
        // The password screen is built from the exact intent the selection screen started.
        val password = Robolectric.buildActivity(SetPasswordActivity::class.java, request.intent).setup().get()
        password.findViewById<Button>(R.id.setPasswordButton).performClick()
        assertEquals(password.getString(R.string.SET_PASSWORD_EMPTY), ShadowToast.getTextOfLatestToast())
        password.findViewById<EditText>(R.id.passwordEditText).setText("secret")
        password.findViewById<Button>(R.id.setPasswordButton).performClick()
        waitUntil { password.isFinishing }
        // Robolectric does not pass results between activities, so the password screen's result is
        // delivered to the selection screen here.
        shadowOf(select).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(password).resultIntent)

        for (name in listOf("terms", "privacy")) {
            // Each dialog is awaited, printed, accepted with its positive button and awaited to
            // close. This keeps the privacy dialog from being mistaken for the terms one.
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            println("== $name: ${dialog.findViewById<TextView>(android.R.id.message)!!.text}")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { !dialog.isShowing }
        }
        assertTrue(select.getSharedPreferences("vallelix", 0).getBoolean("has_pending_terms", false))
        waitUntil { select.isFinishing }
        // The intent the selection screen started is replayed to build the timeline screen.
        val started = shadowOf(select).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        waitUntil { (main.findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter?.itemCount ?: 0) > 3 }
        show(main, "timeline")
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== $name:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing needs a laid-out window, since createBitmap throws on a zero size. The NATIVE
        // graphics mode lets the drawing hold real pixels.
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped along with all its children. The rest are walked
        // depth first, in child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
