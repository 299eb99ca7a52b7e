/*
 * Lets the user set a password for one network and reports success to the caller. The network eid
 * arrives as an extra. A non-empty password is sent to the API, and success finishes with
 * RESULT_OK and the same eid. Failures and empty input show a toast and leave the screen open.
 */
package com.vallelix.ui.activities.password

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.VallelixApplication
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import nl.vallelix.suitsupply.R

class SetPasswordActivity : AppCompatActivity() {

    companion object {
        /**
         * The same key is used for the incoming extra and the returned result.
         */
        private const val NETWORK_EID = "NETWORK_EID"

        fun getStartIntent(context: Context, networkEid: String): Intent =
            Intent(context, SetPasswordActivity::class.java).putExtra(NETWORK_EID, networkEid)
    }

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_password)
        // Throws if the activity was started without the extra, so it must be started through
        // getStartIntent.
        val networkEid = intent.getStringExtra(NETWORK_EID)!!
        findViewById<Button>(R.id.setPasswordButton).setOnClickListener {
            val password = findViewById<EditText>(R.id.passwordEditText).text.toString()
            // An empty password is rejected here without calling the server.
            if (password.isEmpty()) {
                Toast.makeText(this, R.string.SET_PASSWORD_EMPTY, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The call is tracked so that onDestroy can dispose it while it is still running.
            disposables.add(
                VallelixApplication.appComponent.api.setPassword(networkEid, mapOf("password" to password))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The result carries the network eid back to the caller.
                        setResult(Activity.RESULT_OK, Intent().putExtra(NETWORK_EID, networkEid))
                        finish()
                    }, {
                        // The screen stays open so the user can try again.
                        Toast.makeText(this, R.string.SET_PASSWORD_FAILED, Toast.LENGTH_LONG).show()
                    })
            )
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
