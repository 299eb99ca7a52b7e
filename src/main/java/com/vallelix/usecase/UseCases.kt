/*
 * The loading use cases turn API calls into Completables that save each response into a
 * repository. Callers learn only of completion or failure and read the data from the repositories.
 * The two compose-option cases return option names instead: one works them out from stored
 * permissions, the other asks the server.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.VallelixApi
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.storage.repository.PinnedMessagesRepository
import com.vallelix.storage.repository.TimelineRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class LoadTimelineUseCase @Inject constructor(
    private val api: VallelixApi,
    private val timelineRepository: TimelineRepository
) {
    /**
     * Messages are fetched for the group if one is given, else the user, else the network itself.
     * For example, no group and user u2 gives container u2. On failure nothing is saved, and the
     * error reaches the subscriber.
     */
    fun execute(networkEid: String, groupEid: String?, userEid: String?, loadBeforeDate: Long?): Completable =
        api.getMessages(networkEid, groupEid ?: userEid ?: networkEid, loadBeforeDate)
            .doOnSuccess(timelineRepository::save)
            .ignoreElement()
}

class LoadPinnedMessagesUseCase @Inject constructor(
    private val api: VallelixApi,
    private val pinnedMessagesRepository: PinnedMessagesRepository
) {
    fun execute(networkEid: String, groupEid: String?): Completable {
        // Pinned messages ignore any user and are saved under the container they were fetched for.
        val containerEid = groupEid ?: networkEid
        return api.getPinnedMessages(networkEid, containerEid)
            .doOnSuccess { pinnedMessagesRepository.save(containerEid, it) }
            .ignoreElement()
    }
}

/**
 * Loads the active user, the user and the group shown, then keeps the container's newest messages
 * fresh while subscribed. A failed refresh is skipped until the next one.
 */
class ListenForTimelineUpdatesUseCase @Inject constructor(
    private val api: VallelixApi,
    private val timelineRepository: TimelineRepository,
    private val userRepository: UserRepository,
    private val groupRepository: GroupRepository
) {
    /**
     * The three first loads run together, and polling starts only after all of them complete. If
     * one fails, the merge fails and no polling starts. A null user or group eid loads nothing for
     * it. The first refresh comes 30 seconds later. The interval has no end, so it runs until
     * disposed or until an error.
     */
    fun execute(networkEid: String, groupEid: String?, userEid: String?): Completable = Completable.mergeArray(
        api.getCurrentUser(networkEid).doOnSuccess { userRepository.save(it, active = true) }.ignoreElement(),
        userEid?.let { api.getUser(it).doOnSuccess(userRepository::save).ignoreElement() } ?: Completable.complete(),
        groupEid?.let { api.getGroup(it).doOnSuccess(groupRepository::save).ignoreElement() } ?: Completable.complete()
    ).andThen(
        Observable.interval(30, TimeUnit.SECONDS)
            .flatMapMaybe { api.getMessages(networkEid, groupEid ?: userEid ?: networkEid, null).onErrorComplete() }
            .doOnNext(timelineRepository::save)
            .ignoreElements()
    )
}

/** Works the options out from the permissions of the container: the network (or a user's timeline) or a group. */
class GetComposeOptionsUseCase @Inject constructor(
    private val networkRepository: NetworkRepositoryRx,
    private val groupRepository: GroupRepository
) {
    /**
     * Each permission post_X becomes option X, in the fixed order message, poll, event. For
     * example, post_event and post_message give [message, event]. A group emits nothing until it
     * is stored, and missing permissions give an empty list.
     */
    fun execute(networkEid: String, userEid: String?, containerEid: String): Observable<List<String>> =
        if (containerEid == networkEid || containerEid == userEid) {
            networkRepository.observeActiveNetwork().map { it.permissions.orEmpty() }
        } else {
            groupRepository.observeGroup(containerEid).filterSome().map { it.permissions.orEmpty() }
        }.map { permissions -> listOf("message", "poll", "event").filter { "post_$it" in permissions } }
}

class ToggledGetComposeOptionsUseCase @Inject constructor(private val api: VallelixApi) {
    /**
     * The server's list is passed on as given, with one request per subscription.
     */
    fun execute(networkEid: String, userEid: String?, containerEid: String): Observable<List<String>> =
        api.getPostableOptions(networkEid, containerEid).toObservable()
}
