/*
 * Small shared helpers for logging, pixel sizes, the offline snackbar, stored counts, fragment
 * arguments and Rx streams.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.Serializable
import javax.inject.Inject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import nl.vallelix.suitsupply.R

object Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun reportWarning(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }
}

object UiUtils {
    @JvmStatic
    fun convertDpsToPixels(context: Context, dps: Float): Int =
        (dps * context.resources.displayMetrics.density + 0.5f).toInt()
}

object NetworkUtils {
    fun showNoConnectionSnackbar(activity: Activity, retry: () -> Unit) {
        // The snackbar stays until it is dismissed or its retry action is tapped.
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.ERROR_NO_CONNECTION, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.RETRY) { retry() }
            .show()
    }
}

class SharedStorageUtils @Inject constructor(private val preferences: SharedPreferences) {
    /**
     * apply() updates the stored value at once and writes it to disk in the background.
     */
    fun storeNetworkCount(count: Int) = preferences.edit().putInt("network_count", count).apply()
}

/** A property kept in the fragment's arguments under the property's name. */
fun <T : Serializable> argument() = object : ReadWriteProperty<Fragment, T> {
    // The key is the property's name, so renaming the property loses earlier values. Reading needs
    // an arguments bundle, since requireArguments throws without one; the first write creates the
    // bundle.
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Fragment, property: KProperty<*>) = thisRef.requireArguments().getSerializable(property.name) as T

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        (thisRef.arguments ?: Bundle().also { thisRef.arguments = it }).putSerializable(property.name, value)
    }
}

/**
 * Lets disposables be collected with +=. A container that is already disposed disposes whatever is
 * added.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/**
 * No locking is used, so reading it from several threads is undefined.
 */
fun <T> unsafeLazy(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)

/**
 * Emits nothing until both sources have emitted, then a pair of the latest values on each emission
 * of either source.
 */
fun <A : Any, B : Any> combineLatestWithPair(first: Observable<A>, second: Observable<B>): Observable<Pair<A, B>> =
    Observable.combineLatest(first, second) { a, b -> a to b }
