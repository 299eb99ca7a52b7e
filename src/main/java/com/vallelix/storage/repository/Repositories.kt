/*
 * Repositories that map domain models onto DBHandler tables by key and read them back as
 * observable streams. Values come out of the store as Any and are cast back, which is why
 * unchecked casts are suppressed. Writes merge by key; nothing here deletes rows, so rows leave a
 * table only when the store is cleared.
 */
@file:Suppress("UNCHECKED_CAST")

package com.vallelix.storage.repository

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class TimelineRepository @Inject constructor(private val dbHandler: IDBHandler) {
    /**
     * Keyed by eid, so fetching a message again replaces it instead of duplicating it.
     */
    fun save(messages: List<MessageModel>) = dbHandler.put("messages", messages.associateBy { it.eid })

    /** With [network] the whole network's messages, otherwise the container's own; newest first. */
    fun observeForTimeline(eid: String, network: Boolean): Observable<List<MessageModel>> =
        dbHandler.observe("messages").map { rows ->
            (rows.values as Collection<MessageModel>)
                .filter { if (network) it.networkEid == eid else it.containerEid == eid }
                .sortedByDescending { it.date }
        }
}

class PinnedMessagesRepository @Inject constructor(private val dbHandler: IDBHandler) {
    /**
     * The whole list is stored under the container eid, so each save replaces that container's
     * pins.
     */
    fun save(eid: String, messages: List<MessageModel>) = dbHandler.put("pinned", mapOf(eid to messages))

    /**
     * A container that was never saved yields an empty list, not an error.
     */
    fun observeAll(eid: String): Observable<List<MessageModel>> =
        dbHandler.observe("pinned").map { (it[eid] as List<MessageModel>?).orEmpty() }
}

class UserRepository @Inject constructor(private val dbHandler: IDBHandler) {
    /**
     * The active user is written under both its own eid and the fixed key, so it can be read
     * either way.
     */
    fun save(user: UserModel, active: Boolean = false) =
        dbHandler.put("users", if (active) mapOf(user.eid to user, ACTIVE_USER to user) else mapOf(user.eid to user))

    fun observeActiveUser() = observeUserByEid(ACTIVE_USER)

    /**
     * A missing key yields None, so observers can tell "not loaded" apart from a user.
     */
    fun observeUserByEid(eid: String): Observable<Optional<UserModel>> =
        dbHandler.observe("users").map { (it[eid] as UserModel?).toOptional() }

    private companion object {
        const val ACTIVE_USER = "active_user"
    }
}

class GroupRepository @Inject constructor(private val dbHandler: IDBHandler) {
    fun save(group: GroupModel) = dbHandler.put("groups", mapOf(group.eid to group))

    fun observeGroup(eid: String): Observable<Optional<GroupModel>> =
        dbHandler.observe("groups").map { (it[eid] as GroupModel?).toOptional() }
}
