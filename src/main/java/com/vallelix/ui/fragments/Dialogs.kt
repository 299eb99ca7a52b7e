/*
 * Dialogs shown while a network's preconditions are handled: a full-screen cover with the network
 * name, the privacy statement, and the terms. Each takes its values through the argument delegate
 * and reports back in its own way. The privacy dialog calls its host activity on dismiss, and the
 * terms dialog calls a listener set on the instance.
 */
package com.vallelix.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.vallelix.VallelixApplication
import com.vallelix.util.argument
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import nl.vallelix.suitsupply.R

/** Covers the screen, showing only the network's name, while the terms are open. */
class ContentHiderDialogFragment : DialogFragment() {
    private var networkName: String by argument()

    override fun onCreateDialog(savedInstanceState: Bundle?) =
        Dialog(requireContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen).apply {
            setContentView(TextView(context).apply {
                text = networkName
                gravity = Gravity.CENTER
            })
        }

    companion object {
        const val TAG = "ContentHiderDialogFragment"

        fun getInstance(networkName: String) = ContentHiderDialogFragment().apply { this.networkName = networkName }
    }
}

/** Shows the network's privacy statement; closing it tells the host activity it was seen. */
class PrivacyStatementDialogFragment : DialogFragment() {
    private var networkEid: String by argument()
    private var privacyStatement: String by argument()

    /**
     * A null listener leaves OK with the default behaviour, which is to dismiss.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.PRIVACY_STATEMENT_TITLE)
        .setMessage(privacyStatement)
        .setPositiveButton(android.R.string.ok, null)
        .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? ResultHandler)?.onPrivacyStatementDialogDismissed(networkEid)
    }

    companion object {
        const val TAG = "PrivacyStatementDialogFragment"

        fun getInstance(networkEid: String, privacyStatement: String) = PrivacyStatementDialogFragment().apply {
            this.networkEid = networkEid
            this.privacyStatement = privacyStatement
        }

        interface ResultHandler {
            fun onPrivacyStatementDialogDismissed(networkEid: String)
        }
    }
}

/**
 * Shows the network's terms by name. Accept sends the acceptance to the API and closes the dialog
 * once it is taken, so the dismiss listener hears of accepted terms only.
 */
class TosDialogFragment : DialogFragment() {
    private var networkEid: String by argument()
    private var networkName: String by argument()
    private var termsName: String by argument()
    private var readOnly: Boolean by argument()
    /**
     * A plain field, not an argument, so it has to be set again on any new instance of the dialog.
     */
    private var dismissListener: (() -> Unit)? = null

    fun setTosDialogDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(termsName)
        .setMessage(getString(R.string.TERMS_MESSAGE, networkName))
        .setPositiveButton(if (readOnly) android.R.string.ok else R.string.TERMS_ACCEPT, null)
        .create()

    override fun onStart() {
        super.onStart()
        // Setting the listener after the dialog is shown replaces AlertDialog's auto-dismiss, so
        // Accept no longer closes the dialog by itself. Read-only dialogs keep the default.
        if (!readOnly) (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { accept() }
    }

    private fun accept() {
        VallelixApplication.appComponent.api.acceptTerms(networkEid)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dismissAllowingStateLoss() }, {
                // The dialog stays open on failure, so the user can accept again.
                Toast.makeText(requireContext(), R.string.TERMS_ACCEPT_FAILED, Toast.LENGTH_LONG).show()
            })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the fragment's own dismiss handling.
        dismissListener?.invoke()
    }

    companion object {
        const val TAG = "TosDialogFragment"

        fun getInstance(networkEid: String, networkName: String, termsName: String, readOnly: Boolean) =
            TosDialogFragment().apply {
                this.networkEid = networkEid
                this.networkName = networkName
                this.termsName = termsName
                this.readOnly = readOnly
            }
    }
}
