/*
 * Loads the user's networks from the API and remembers the chosen network's eid in preferences.
 * Each successful load goes into a replaying subject, and observeActiveNetwork filters the latest
 * list by the stored eid.
 */
package com.vallelix.storage.repository.network

import android.content.SharedPreferences
import com.vallelix.api.VallelixApi
import com.vallelix.module.data.model.api.response.NetworkResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkRepositoryRx @Inject constructor(
    private val api: VallelixApi,
    private val preferences: SharedPreferences
) {
    /**
     * Has no initial value, so observers receive nothing until the first successful load.
     */
    private val networks = BehaviorSubject.create<List<NetworkResponse>>()

    /**
     * Backed by preferences, so it survives restarts. Assigning null removes the key.
     */
    var activeNetworkEid: String?
        get() = preferences.getString("network_eid", null)
        set(value) = preferences.edit().putString("network_eid", value).apply()

    /**
     * A failed load leaves the previously cached list in place.
     */
    fun loadNetworks(): Single<List<NetworkResponse>> = api.getNetworks().doOnSuccess(networks::onNext)

    /** The stored network, from the list that was loaded last. */
    fun observeActiveNetwork(): Observable<NetworkResponse> =
        networks.flatMapIterable { list -> list.filter { it.eid == activeNetworkEid } }
}
