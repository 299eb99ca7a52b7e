/*
 * Keeps feature flags from two sources: device-local toggles saved as JSON in SharedPreferences,
 * and the server's flags for the active network. The combined stream turns a flag on when either
 * source has it on. Local changes re-emit at once with the last network answer.
 */
package com.vallelix.storage.repository.featuretoggle

import android.content.SharedPreferences
import com.google.gson.Gson
import com.vallelix.api.VallelixApi
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/** The toggles switched on this device; the debug panel builds an editor for each field. */
class LocalFeatureToggleModel {
    var multiplePins = false
    var postableOptionsEndpoint = false
    var searchV2 = false
}

/**
 * Singleton, so one subject holds the current toggles for the whole app.
 */
@Singleton
class LocalFeatureToggleRepository @Inject constructor(private val preferences: SharedPreferences) {
    /**
     * Reads the saved JSON once at construction. With no saved entry, all toggles start as false.
     */
    private val subject = BehaviorSubject.createDefault(
        preferences.getString(KEY, null)?.let { Gson().fromJson(it, LocalFeatureToggleModel::class.java) }
            ?: LocalFeatureToggleModel()
    )

    fun observe(): Observable<LocalFeatureToggleModel> = subject

    /**
     * Persists first and then emits. apply writes in the background, so observers may see the
     * value before it reaches disk.
     */
    fun save(model: LocalFeatureToggleModel) {
        preferences.edit().putString(KEY, Gson().toJson(model)).apply()
        subject.onNext(model)
    }

    private companion object {
        const val KEY = "local_feature_toggles"
    }
}

class FeatureToggleRepository @Inject constructor(
    private val api: VallelixApi,
    private val networkRepository: NetworkRepositoryRx,
    private val localRepository: LocalFeatureToggleRepository
) {
    /**
     * The eid is read when this is called; with no stored network the `!!` throws. The Single
     * becomes an observable that emits once.
     */
    fun observeNetworkToggles(): Observable<FeaturesResponse> =
        api.getFeatures(networkRepository.activeNetworkEid!!).toObservable()

    /** A toggle is on when the network or the local toggles turn it on. */
    fun observeCombinedToggles(): Observable<FeaturesResponse> =
        Observable.combineLatest(localRepository.observe(), observeNetworkToggles()) { local, network ->
            FeaturesResponse(
                local.multiplePins || network.multiplePins,
                local.postableOptionsEndpoint || network.postableOptionsEndpoint,
                local.searchV2 || network.searchV2
            )
        }
}
