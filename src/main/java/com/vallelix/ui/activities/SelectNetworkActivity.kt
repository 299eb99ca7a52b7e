/*
 * Shows the list of networks a user can pick and passes every decision to the injected presenter,
 * which calls back through the SelectNetworkView methods here. onCreate hands the auto-redirect
 * flag to the presenter and sets up the list. The presenter is bound in onStart and unbound in
 * onStop. A picked network goes to the presenter, which may ask for precondition steps first: set
 * password, terms dialog or privacy dialog. Each step reports back through onPreconditionResult,
 * and openTimeline finally switches to the main screen.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.VallelixApplication
import com.vallelix.controller.adapter.NetworkListAdapter
import com.vallelix.extensions.emptyToNull
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.service.NavigationService
import com.vallelix.ui.activities.password.SetPasswordActivity
import com.vallelix.ui.fragments.ContentHiderDialogFragment
import com.vallelix.ui.fragments.PrivacyStatementDialogFragment
import com.vallelix.ui.fragments.TosDialogFragment
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.NetworkUtils
import com.vallelix.util.SharedStorageUtils

import dagger.android.AndroidInjection

import javax.inject.Inject

import nl.vallelix.vallelix.R
import nl.vallelix.suitsupply.R as AppR

class SelectNetworkActivity : AppCompatActivity(),
    SelectNetworkView,
    PrivacyStatementDialogFragment.Companion.ResultHandler {

    companion object {
        /**
         * Intent extra key for the auto-redirect flag; onCreate reads true when the extra is
         * absent.
         */
        private const val ENABLE_AUTO_REDIRECT = "enable_auto_redirect"

        /**
         * With the default clearTask of true, the intent starts a new task and clears the existing
         * one, so this activity becomes the task root; pass false to keep the current back stack.
         */
        @JvmStatic
        fun getStartIntent(
            context: Context,
            enableAutoRedirect: Boolean,
            clearTask: Boolean = true
        ): Intent {
            val intent = Intent(context, SelectNetworkActivity::class.java)
            intent.putExtra(ENABLE_AUTO_REDIRECT, enableAutoRedirect)

            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            return intent
        }
    }

    private var adapter: NetworkListAdapter? = null

    @Inject
    lateinit var presenter: SelectNetworkPresenter
    @Inject
    lateinit var navigationService: NavigationService
    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        // The injected fields are lateinit, so any use of the presenter or services before this
        // call throws.
        AndroidInjection.inject(this)

        super.onCreate(savedInstanceState)

        val autoRedirect = intent.getBooleanExtra(ENABLE_AUTO_REDIRECT, true)
        // The flag goes to the presenter before any view work, so it is set before onStart binds
        // the presenter.
        presenter.setProperties(autoRedirect)

        setContentView(AppR.layout.activity_select_network)
        initToolbar()

        NetworkColorUtils.setDefaultProgressBarColor(findViewById(R.id.horizontalProgressBar))

        findViewById<RecyclerView>(R.id.networksRecyclerView).setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.networksRecyclerView).layoutManager = layoutManager

        // Tapping the retry area asks the presenter to try again; setLoadingVisible hides this
        // area again.
        findViewById<LinearLayout>(R.id.retryLayout).setOnClickListener {
            presenter.onRetryClicked()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(AppR.menu.select_network_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        return true
    }

    override fun onStart() {
        super.onStart()
        // The presenter holds this view only between onStart and onStop, so its callbacks target a
        // started activity.
        presenter.bind(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.unbind()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                presenter.onHomeClicked()
                true
            }
            AppR.id.action_logout -> {
                presenter.onLogoutClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results for request codes 701, 702 or 931 that carry a NETWORK_EID extra count
        // as a finished precondition; 931 is the set-password screen started below. Anything else,
        // including a missing extra, is ignored.
        if (resultCode == Activity.RESULT_OK && (requestCode == 701 || requestCode == 702 || requestCode == 931) && data != null) {
            val resultNetworkEid = data.getStringExtra("NETWORK_EID")
            if (resultNetworkEid != null) {
                presenter.onPreconditionResult(resultNetworkEid)
            }
        }
    }

    /**
     * Dismissing the privacy dialog counts as finishing that precondition for the given network.
     */
    override fun onPrivacyStatementDialogDismissed(networkEid: String) {
        presenter.onPreconditionResult(networkEid)
    }

    fun onNetworkSelected(network: NetworkResponse) {
        presenter.onNetworkSelected(network.eid)
    }

    override fun storeNetworkCount(networks: List<NetworkResponse>) {
        // Only the count is stored, not the networks themselves.
        sharedStorageUtils.storeNetworkCount(networks.size)
    }

    override fun showNetworks(networks: List<NetworkResponse>) {
        // Each call builds a new adapter that replaces the old one, then shows the list and hides
        // the retry area.
        adapter = NetworkListAdapter(this, networks)
        findViewById<RecyclerView>(R.id.networksRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.networksRecyclerView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.retryLayout).visibility = View.GONE
    }

    override fun showNoNetworks() {
        Toast.makeText(this, AppR.string.SELECT_NETWORK_NO_NETWORK, Toast.LENGTH_LONG).show()
    }

    override fun updateNetworkColors(network: NetworkResponse) {
        NetworkColors.getInstance().updateColorsFromTheme(network.theme)
    }

    override fun logOut() {
        navigationService.logOut()
    }

    override fun navigateUp() {
        NavUtils.navigateUpFromSameTask(this)
    }

    override fun openTimeline(networkEid: String) {
        // The network is stored before the main screen starts, and this activity finishes so Back
        // does not return here.
        navigationService.setNetworkEidAndClearState(networkEid)
        startActivity(MainActivity.getStartIntent(this))
        finish()
    }

    override fun openSetPasswordActivity(network: NetworkResponse) {
        startActivityForResult(
            SetPasswordActivity.getStartIntent(this, network.eid),
            931
        )
    }

    override fun storePendingTermsAvailable() {
        // Sets a flag in the app-wide preferences; apply() writes it in the background.
        VallelixApplication.appComponent.preferences
            .edit()
            .putBoolean("has_pending_terms", true)
            .apply()
    }

    override fun displayTermsDialog(network: NetworkResponse) {
        // Uses the terms name when there is one, otherwise the generic terms title string.
        val name = network.terms?.name.emptyToNull() ?: getString(AppR.string.SETTINGS_TERMS_CONDITIONS_TITLE)

        // The content hider is shown first so it sits under the terms dialog. Neither can be
        // cancelled, and the hider closes only when the terms dialog is dismissed, which it is once
        // the terms are accepted: then selection goes on to the next precondition.
        val contentHiderDialog = ContentHiderDialogFragment.getInstance(network.name)
        contentHiderDialog.isCancelable = false
        contentHiderDialog.show(supportFragmentManager, ContentHiderDialogFragment.TAG)

        val tosDialogFragment = TosDialogFragment.getInstance(network.eid, network.name, name, false)
        tosDialogFragment.isCancelable = false
        tosDialogFragment.setTosDialogDismissListener {
            contentHiderDialog.dismiss()
            presenter.onPreconditionResult(network.eid)
        }
        tosDialogFragment.show(supportFragmentManager, TosDialogFragment.TAG)
    }

    override fun displayPrivacyDialog(network: NetworkResponse) {
        // With no privacy statement nothing is shown, and this method reports nothing back to the
        // presenter.
        val privacyStatement = network.privacyStatement ?: return
        val privacyStatementDialogFragment =
            PrivacyStatementDialogFragment.getInstance(network.eid, privacyStatement)
        // The dialog is added through a back-stack transaction; commitAllowingStateLoss lets it
        // commit even after the state is saved, but it may then be lost if the activity is
        // restored.
        supportFragmentManager
            .beginTransaction()
            .add(privacyStatementDialogFragment, PrivacyStatementDialogFragment.TAG)
            .addToBackStack(PrivacyStatementDialogFragment.TAG)
            .commitAllowingStateLoss()
    }

    override fun showRetryLayout() {
        // The retry area replaces the list only when nothing is listed. For example, after
        // showNetworks with three networks, a later failed reload keeps those three visible.
        if (adapter == null || adapter!!.itemCount == 0) {
            findViewById<RecyclerView>(R.id.networksRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.retryLayout).visibility = View.VISIBLE
        }
    }

    override fun showConnectionError() {
        // The snackbar action reloads the networks without using the retry area.
        NetworkUtils.showNoConnectionSnackbar(this) {
            presenter.loadNetworks()
        }
    }

    override fun showAuthenticationError() {
        // Uses the application context, so the toast does not depend on this activity staying
        // alive.
        Toast.makeText(
            applicationContext, getString(AppR.string.ERROR_SESSION_EXPIRED),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The retry area is hidden whether loading starts or stops; only showRetryLayout brings it
     * back.
     */
    override fun setLoadingVisible(visible: Boolean) {
        findViewById<ProgressBar>(R.id.horizontalProgressBar).visibility =
            if (visible) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.retryLayout).visibility = View.GONE
    }

    override fun hasCallingActivity(): Boolean {
        // True only when this activity was started for a result; initToolbar uses it to decide on
        // the up arrow.
        return callingActivity != null
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.toolbar).setTitle(AppR.string.SELECT_NETWORK_ACTIVITY_TITLE)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The up arrow appears only when there is a calling activity; tapping it goes through the
        // presenter's onHomeClicked.
        if (hasCallingActivity()) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Toolbar and status bar are coloured only once, here; updateNetworkColors changes the
        // shared colours but does not recolour them.
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, findViewById(R.id.toolbar))
    }
}
