/*
 * Keeps the app's local data in memory as named tables of rows by key. Each table is a
 * BehaviorSubject, so a write reaches every observer, and a new observer receives the current
 * contents at once.
 */
package com.vallelix.storage

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/** The local store the repositories keep their data in: tables of rows by key, each observable. */
interface IDBHandler {
    fun put(table: String, rows: Map<String, Any>)
    fun observe(table: String): Observable<Map<String, Any>>
    fun clear()
}

@Singleton
class DBHandler @Inject constructor() : IDBHandler {
    /**
     * Tables are created on first use and never removed; clear only empties them.
     */
    private val tables = ConcurrentHashMap<String, BehaviorSubject<Map<String, Any>>>()

    /**
     * A new table starts as an empty map, so `value!!` in put never meets null.
     */
    private fun table(name: String) = tables.getOrPut(name) { BehaviorSubject.createDefault(emptyMap()) }

    /**
     * The read and the merge must run under one lock, or two puts at once could drop rows. Rows
     * with an existing key replace it. Example: {a:1} plus {a:2, b:3} gives {a:2, b:3}.
     */
    @Synchronized
    override fun put(table: String, rows: Map<String, Any>) = table(table).run { onNext(value!! + rows) }

    override fun observe(table: String): Observable<Map<String, Any>> = table(table)

    /**
     * Existing subjects stay in place, so current observers stay subscribed and see the empty map.
     */
    @Synchronized
    override fun clear() = tables.values.forEach { it.onNext(emptyMap()) }
}
