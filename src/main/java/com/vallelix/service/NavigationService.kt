package com.vallelix.service

import android.content.Context
import android.content.SharedPreferences
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.activities.SelectNetworkActivity
import javax.inject.Inject

class NavigationService @Inject constructor(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val dbHandler: IDBHandler,
    private val networkRepository: NetworkRepositoryRx
) {
    fun setNetworkEidAndClearState(networkEid: String) {
        dbHandler.clear()
        networkRepository.activeNetworkEid = networkEid
    }

    /** Sign-in is not part of this app: logging out clears the session and returns to the start. */
    fun logOut() {
        preferences.edit().clear().apply()
        dbHandler.clear()
        context.startActivity(SelectNetworkActivity.getStartIntent(context, true))
    }
}
