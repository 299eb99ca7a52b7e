/*
 * Drives network selection for a view it does not own. bind loads the networks and shows the list,
 * an empty state, or an error. Picking a network, or having exactly one, walks through password,
 * terms and privacy prompts before the timeline opens. Each prompt's result returns through
 * onPreconditionResult, which moves to the next unmet step. Everything a callback touches is
 * dropped once the view is unbound.
 */
package com.vallelix.ui.activities

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import javax.inject.Inject
import retrofit2.HttpException

interface SelectNetworkView {
    fun storeNetworkCount(networks: List<NetworkResponse>)
    fun showNetworks(networks: List<NetworkResponse>)
    fun showNoNetworks()
    fun updateNetworkColors(network: NetworkResponse)
    fun logOut()
    fun navigateUp()
    fun openTimeline(networkEid: String)
    fun openSetPasswordActivity(network: NetworkResponse)
    fun storePendingTermsAvailable()
    fun displayTermsDialog(network: NetworkResponse)
    fun displayPrivacyDialog(network: NetworkResponse)
    fun showRetryLayout()
    fun showConnectionError()
    fun showAuthenticationError()
    fun setLoadingVisible(visible: Boolean)
    fun hasCallingActivity(): Boolean
}

class SelectNetworkPresenter @Inject constructor(private val networkRepository: NetworkRepositoryRx) {
    private enum class Precondition { PASSWORD, TERMS, PRIVACY }

    private var view: SelectNetworkView? = null
    /**
     * Settable through setProperties; it must be called before bind for the first load to use it.
     */
    private var autoRedirect = true
    private var networks = emptyList<NetworkResponse>()
    /**
     * The preconditions already started during the current selection, so each is prompted at most
     * once.
     */
    private val metPreconditions = mutableSetOf<Precondition>()
    private var disposable: Disposable? = null

    fun setProperties(autoRedirect: Boolean) {
        this.autoRedirect = autoRedirect
    }

    /**
     * Binding always starts a load.
     */
    fun bind(view: SelectNetworkView) {
        this.view = view
        loadNetworks()
    }

    fun unbind() {
        // Disposing stops the pending load, and the null view makes any callback that was already
        // posted return early.
        disposable?.dispose()
        view = null
    }

    fun loadNetworks() {
        view?.setLoadingVisible(true)
        // Drops an earlier request still in flight, so only the newest result reaches the view.
        disposable?.dispose()
        disposable = networkRepository.loadNetworks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onNetworksLoaded, ::onLoadingFailed)
    }

    fun onRetryClicked() = loadNetworks()

    fun onHomeClicked() {
        view?.navigateUp()
    }

    fun onLogoutClicked() {
        view?.logOut()
    }

    /** Walks the network's preconditions anew, each once and in order, then opens the timeline. */
    fun onNetworkSelected(networkEid: String) {
        metPreconditions.clear()
        nextPrecondition(networkEid)
    }

    /**
     * Each returning prompt re-runs the checks; ones already in metPreconditions are passed over
     * because add returns false.
     */
    fun onPreconditionResult(networkEid: String) = nextPrecondition(networkEid)

    private fun onNetworksLoaded(networks: List<NetworkResponse>) {
        // A result arriving after unbind is ignored, and the networks are not stored.
        val view = view ?: return
        this.networks = networks
        view.setLoadingVisible(false)
        // The count is reported before the empty check, so an empty list is also stored.
        view.storeNetworkCount(networks)
        if (networks.isEmpty()) {
            view.showNoNetworks()
            return
        }
        view.showNetworks(networks)
        // Skipped when another activity started this screen for a result.
        if (autoRedirect && networks.size == 1 && !view.hasCallingActivity()) {
            // Only the first load redirects, so coming back to this screen does not select again.
            autoRedirect = false
            onNetworkSelected(networks[0].eid)
        }
    }

    private fun onLoadingFailed(error: Throwable) {
        val view = view ?: return
        view.setLoadingVisible(false)
        when {
            // A 401 shows an auth error and logs out. Other I/O errors show retry plus a
            // connection error. Anything else shows retry only.
            error is HttpException && error.code() == 401 -> {
                view.showAuthenticationError()
                view.logOut()
            }
            error is IOException -> {
                view.showRetryLayout()
                view.showConnectionError()
            }
            else -> view.showRetryLayout()
        }
    }

    private fun nextPrecondition(networkEid: String) {
        val view = view ?: return
        // Looks only in the last loaded list; an unknown eid does nothing.
        val network = networks.firstOrNull { it.eid == networkEid } ?: return
        // Example: a network needs a password, has unaccepted terms and a privacy statement. The
        // first call opens the password screen, the next shows the terms, the next the privacy
        // statement, and the fourth opens the timeline. Terms of null are skipped, because `null
        // == false` is false.
        when {
            network.passwordRequired && metPreconditions.add(Precondition.PASSWORD) -> view.openSetPasswordActivity(network)
            network.terms?.accepted == false && metPreconditions.add(Precondition.TERMS) -> {
                view.storePendingTermsAvailable()
                view.displayTermsDialog(network)
            }
            network.privacyStatement != null && metPreconditions.add(Precondition.PRIVACY) -> view.displayPrivacyDialog(network)
            else -> {
                view.updateNetworkColors(network)
                view.openTimeline(networkEid)
            }
        }
    }
}
