/*
 * Turns timeline screen actions into one stream of results by splitting the shared action stream
 * by type and sending each type through its own processor, or through one of the message, poll and
 * event delegates. A LoadData action fans out to five processors at once: group observation, live
 * data, update listening, pinned messages and the search toggle, while LoadMore drives paged
 * loading on its own. The group processor writes the latest group into groupSubject, and both the
 * data stream and paging read it to decide permission, so for a group neither emits anything until
 * a group has arrived. Timelines whose container is the user itself are first checked for
 * restrictions and may yield one TimelineRestricted result instead of data.
 */
package com.vallelix.viewmodel.timeline

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.storage.repository.PinnedMessagesRepository
import com.vallelix.storage.repository.TimelineRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.navigation.NavigateToCompose
import com.vallelix.usecase.GetComposeOptionsUseCase
import com.vallelix.usecase.ListenForTimelineUpdatesUseCase
import com.vallelix.usecase.LoadPinnedMessagesUseCase
import com.vallelix.usecase.LoadTimelineUseCase
import com.vallelix.usecase.ToggledGetComposeOptionsUseCase
import com.vallelix.util.Logger
import com.vallelix.util.combineLatestWithPair
import com.vallelix.viewmodel.delegates.event.EventAction
import com.vallelix.viewmodel.delegates.event.EventActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.delegates.poll.PollAction
import com.vallelix.viewmodel.delegates.poll.PollInteractorDelegate
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import com.vallelix.viewmodel.timeline.TimelineAction.LoadComposeOptions
import com.vallelix.viewmodel.timeline.TimelineAction.LoadData
import com.vallelix.viewmodel.timeline.TimelineAction.LoadMore
import com.vallelix.viewmodel.timeline.TimelineAction.OpenComposeScreen
import com.vallelix.viewmodel.timeline.TimelineResult.LoadingFailed
import com.vallelix.viewmodel.timeline.TimelineResult.LoadingFinished
import com.vallelix.viewmodel.timeline.TimelineResult.LoadingStarted
import com.vallelix.viewmodel.timeline.TimelineResult.LoadingSucceed
import com.vallelix.viewmodel.timeline.TimelineResult.TimelineRestricted
import com.vallelix.viewmodel.timeline.TimelineRestriction.AnonymizedProfile
import com.vallelix.viewmodel.timeline.TimelineRestriction.BlockedForExternalUser
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Work is subscribed and observed on ioScheduler, while timerScheduler is used only to delay
 * LoadingFinished after a page load.
 */
class TimelineInteractor @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler,
    private val timelineRepository: TimelineRepository,
    private val pinnedMessagesRepository: PinnedMessagesRepository,
    private val userRepository: UserRepository,
    private val loadTimelineUseCase: LoadTimelineUseCase,
    private val loadPinnedMessagesUseCase: LoadPinnedMessagesUseCase,
    private val listenForTimelineUpdatesUseCase: ListenForTimelineUpdatesUseCase,
    private val groupRepository: GroupRepository,
    private val getComposeOptionsUseCase: GetComposeOptionsUseCase,
    private val toggledGetComposeOptionsUseCase: ToggledGetComposeOptionsUseCase,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    private val pollInteractorDelegate: PollInteractorDelegate,
    private val eventActionsInteractorDelegate: EventActionsInteractorDelegate,
    private val featureToggleRepository: FeatureToggleRepository,
    private val networkRepositoryRx: NetworkRepositoryRx
) : Interactor<Action, Result> {
    //Behaviour subject to cache latest retrieved group
    private val groupSubject = BehaviorSubject.createDefault<Optional<GroupModel>>(None)

    /**
     * Emits no results of its own; it only feeds groupSubject, which the permission check and the
     * data stream read. A LoadData with no groupEid completes at once and leaves groupSubject as
     * it was. switchMap ends the previous group observation when a newer LoadData arrives.
     */
    private val loadGroupProcessor: ObservableTransformer<LoadData, TimelineResult> = ObservableTransformer { actions ->
        actions.switchMapCompletable { action ->
            if (action.groupEid == null) Completable.complete()
            else groupRepository.observeGroup(action.groupEid)
                .doOnNext { groupSubject.onNext(it) }
                .ignoreElements()
        }
            .toObservable()
    }

    /**
     * Each LoadMore replaces the previous one through switchMap, so a page load still in flight is
     * cancelled. For a group, no page is requested until groupSubject holds a group that grants
     * "view_group_time". A false value is dropped by the filter, and because the permission stream
     * only emits changes, a later switch back to true starts another load for the same LoadMore.
     */
    @Suppress("LongMethod")
    private val loadDataProcessor: ObservableTransformer<TimelineAction.LoadMore, TimelineResult> =
        ObservableTransformer { actions ->
            actions.switchMap { loadMore ->
                hasPermissionsObservable(loadMore.groupEid)
                    .filter { it }
                    .flatMap {
                        // Equal eids mean the container is the user itself, which is the only case
                        // that gets the restriction check.
                        if (loadMore.userEid == loadMore.containerEid) {
                            // The check is a single snapshot (firstOrError), so a restriction that
                            // changes later does not affect this LoadMore.
                            checkForRestrictedTimeline(loadMore.userEid!!)
                                .flatMapObservable { restricted ->
                                    returnRestrictedOr(restricted) { loadTimeline(loadMore) }
                                }
                        } else {
                            // Group and network timelines skip the restriction check and load
                            // straight away.
                            loadTimeline(loadMore)
                        }
                    }
            }
        }

    /**
     * Pinned messages are loaded here only while the multiplePins toggle is on. There is no
     * distinctUntilChanged on the toggles, so every toggle emission with the flag on runs the load
     * again, and each new LoadData cancels the earlier toggle subscription.
     */
    private val loadPinnedMessagesProcessor: ObservableTransformer<LoadData, TimelineResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                featureToggleRepository
                    .observeCombinedToggles()
                    .flatMap { toggleModel ->
                        if (toggleModel.multiplePins) {
                            // Errors are turned into LoadingFailed, so a failed pin load does not
                            // end the merged result stream.
                            loadPinnedMessagesUseCase.execute(action.networkEid, action.groupEid)
                                .toObservable<TimelineResult>()
                                .onErrorReturn { LoadingFailed(it) }
                        } else {
                            // With the toggle off this branch stays silent, and pinned messages
                            // reach the UI only through the repository observation in
                            // subscribeToData.
                            Observable.empty()
                        }
                    }
            }
        }

    /**
     * Update listening restarts for each LoadData and has no error handling of its own, so its
     * errors pass on into the merged result stream.
     */
    private val subscribeToUpdatesProcessor: ObservableTransformer<LoadData, TimelineResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                listenForTimelineUpdatesUseCase.execute(action.networkEid, action.groupEid, action.userEid)
                    .toObservable()
            }
        }

    /**
     * Each LoadData cancels the previous data subscription through switchMap before the new one
     * starts.
     */
    private val subscribeToDataProcessor: ObservableTransformer<LoadData, TimelineResult> =
        ObservableTransformer { actions ->
            actions.switchMap { action ->
                if (action.userEid == action.containerEid) {
                    // If a restriction is found, subscribeToData is never called, so no repository
                    // streams are opened for that timeline.
                    checkForRestrictedTimeline(action.userEid!!)
                        .flatMapObservable { restricted ->
                            returnRestrictedOr(restricted) { subscribeToData(action) }
                        }
                } else {
                    subscribeToData(action)
                }
            }
        }

    /**
     * Unlike most processors this one uses flatMap, so each LoadComposeOptions adds its own toggle
     * observation next to the earlier ones. distinctUntilChanged reloads options only when the
     * toggles really change. A failure is logged and replaced by an empty option list, so the
     * screen gets no compose options rather than an error.
     */
    private val loadComposeOptionsProcessor: ObservableTransformer<LoadComposeOptions, TimelineResult> = ObservableTransformer { actions ->
        actions.flatMap { action ->
            featureToggleRepository
                .observeCombinedToggles()
                .distinctUntilChanged()
                .flatMap { featureToggles ->
                    val loadOptions = if (featureToggles.postableOptionsEndpoint) {
                        // postableOptionsEndpoint picks between the two use cases, which take the
                        // same arguments in the same order.
                        toggledGetComposeOptionsUseCase.execute(action.networkEid, action.userEid, action.containerEid)
                    } else {
                        getComposeOptionsUseCase.execute(action.networkEid, action.userEid, action.containerEid)
                    }

                    loadOptions
                        .map { TimelineResult.ComposeOptions(it) }
                        .doOnError { Logger.debug("TimelineInteractor", it.message.toString()) }
                        .onErrorReturn { TimelineResult.ComposeOptions(emptyList()) }
                }
        }
    }

    /**
     * The second NavigateToCompose argument is true when a group or a user eid is present. For
     * example, groupEid "g1" with userEid null gives true, and both null gives false.
     */
    private val openComposeProcessor: ObservableTransformer<OpenComposeScreen, MessageDetailResult> =
        ObservableTransformer { actions ->
            actions.map { openCompose ->
                MessageDetailResult.Navigation(
                    NavigateToCompose(
                        openCompose.containerEid,
                        openCompose.groupEid != null || openCompose.userEid != null,
                        openCompose.messageType
                    )
                )
            }
        }

    /**
     * Only LoadData is fed in here, even though the type allows any TimelineAction.
     */
    private val isSearchEnabledProcessor: ObservableTransformer<TimelineAction, TimelineResult> =
        ObservableTransformer { actions ->
            actions.switchMap {
                // Each new action restarts the toggle observation, and a result is emitted only
                // when the combined toggles change, carrying the searchV2 flag.
                featureToggleRepository
                    .observeCombinedToggles()
                    .distinctUntilChanged()
                    .map { TimelineResult.SearchEnabledResult(it.searchV2) }
            }
        }

    /**
     * Returns true at once when there is no group. Otherwise None values in groupSubject are
     * filtered out, so nothing is emitted until a group is known, and only changes pass. For
     * example, groups granting the permission as true, true, false emit true then false.
     */
    private fun hasPermissionsObservable(groupEid: String?): Observable<Boolean> = if (groupEid == null) {
        Observable.just(true)
    } else {
        groupSubject
            .filterSome()
            .map { it.hasPermission("view_group_time") }
            .distinctUntilChanged()
    }

    /**
     * The user stream is filtered to Some, so the check waits until the user is known. The first
     * combined pair decides the result, and if the sources complete without emitting, firstOrError
     * fails with NoSuchElementException.
     */
    private fun checkForRestrictedTimeline(userEid: String): Single<Optional<TimelineRestriction>> =
        combineLatestWithPair(
            networkRepositoryRx.observeActiveNetwork(),
            userRepository.observeUserByEid(userEid).filterSome()
        )
            .subscribeOn(ioScheduler)
            .distinctUntilChanged()
            .map { (activeUserNetwork, user) ->
                when {
                    // The network check comes first, so an anonymized user seen from a network
                    // without "access_network_users" gets BlockedForExternalUser, not
                    // AnonymizedProfile.
                    !activeUserNetwork.hasPermission("access_network_users") -> BlockedForExternalUser.toOptional()
                    user.userState == UserModel.UserState.ANONYMIZED -> AnonymizedProfile.toOptional()
                    else -> None
                }
            }
            .firstOrError()

    /**
     * Emits LoadingStarted, then whatever the use case yields, then LoadingFinished 200 ms after
     * success on timerScheduler. An error anywhere is replaced by LoadingFailed and ends the
     * sequence, so LoadingFinished is not emitted after a failure.
     */
    private fun loadTimeline(loadMore: LoadMore): Observable<TimelineResult> =
        loadTimelineUseCase.execute(
            networkEid = loadMore.networkEid,
            groupEid = loadMore.groupEid,
            userEid = loadMore.userEid,
            loadBeforeDate = loadMore.loadBeforeDate
        )
            .subscribeOn(ioScheduler)
            .toObservable<TimelineResult>()
            .startWithItem(LoadingStarted)
            .concatWith(
                Observable.just(LoadingFinished)
                    .delay(200, TimeUnit.MILLISECONDS, timerScheduler)
            )
            .onErrorReturn { LoadingFailed(it) }

    /**
     * The loader is passed as a lambda so that for a Some restriction it is never invoked and no
     * loading stream is ever built.
     */
    private fun returnRestrictedOr(
        restrictedTimelineOptional: Optional<TimelineRestriction>,
        getObservableThatMightHaveError: () -> Observable<TimelineResult>
    ): Observable<TimelineResult> = if (restrictedTimelineOptional is Some) {
        Observable.just(TimelineRestricted(restrictedTimelineOptional.value))
    } else {
        getObservableThatMightHaveError()
    }

    /**
     * The stream waits for the permission value and is rebuilt on every distinct toggle change, so
     * a change such as multiplePins reselects the timeline source.
     */
    @Suppress("LongMethod")
    private fun subscribeToData(params: LoadData): Observable<TimelineResult> =
        hasPermissionsObservable(params.groupEid).flatMap { isGroupPermissible ->
            featureToggleRepository.observeCombinedToggles()
                .distinctUntilChanged()
                .flatMap { featureToggles ->
                    if (isGroupPermissible) {
                        // The active user starts with None and groupSubject starts with a None
                        // default, so LoadingSucceed can emit before the user is known and without
                        // any group. The network flag is true only when user and group eids are
                        // both empty and multiplePins is off. Pinned messages are keyed by the
                        // group eid, or the network eid when there is no group.
                        Observable.combineLatest(
                            timelineRepository.observeForTimeline(
                                eid = params.containerEid,
                                network = params.userEid.isNullOrEmpty() && params.groupEid.isNullOrEmpty() && !featureToggles.multiplePins
                            ),
                            pinnedMessagesRepository.observeAll(params.groupEid ?: params.networkEid),
                            userRepository.observeActiveUser().startWithItem(None),
                            groupSubject,
                            { timeline, pinnedMessages, activeUser, group ->
                                LoadingSucceed(
                                    timeline,
                                    pinnedMessages,
                                    activeUser.toNullable()?.eid,
                                    group.toNullable(),
                                    featureToggles
                                )
                            }
                        ).observeOn(ioScheduler)
                    } else {
                        // User has no permission for the group, so no need to fetch observers from the repositories.
                        combineLatestWithPair(groupSubject, featureToggleRepository.observeCombinedToggles())
                            .observeOn(ioScheduler)
                            .map { (group, featureToggles) ->
                                LoadingSucceed(
                                    emptyList(),
                                    emptyList(),
                                    null,
                                    group.toNullable(),
                                    featureToggles,
                                )
                            }
                    }
                }
        }

    /**
     * observeOn moves action handling onto ioScheduler, and publish shares one upstream
     * subscription among all branches, so each action reaches every branch whose type matches.
     * Merge interleaves their results in arrival order, not in list order.
     */
    override fun actionProcessor(): ObservableTransformer<Action, Result> = ObservableTransformer { actions ->
        actions.observeOn(ioScheduler).publish { shared ->
            Observable.merge(
                listOf(
                    shared.ofType(LoadMore::class.java).compose(loadDataProcessor),
                    shared.ofType(LoadData::class.java).compose(subscribeToUpdatesProcessor),
                    shared.ofType(LoadData::class.java).compose(isSearchEnabledProcessor),
                    shared.ofType(LoadData::class.java).compose(loadGroupProcessor),
                    shared.ofType(LoadData::class.java).compose(subscribeToDataProcessor),
                    shared.ofType(LoadData::class.java).compose(loadPinnedMessagesProcessor),
                    shared.ofType(OpenComposeScreen::class.java).compose(openComposeProcessor),
                    shared.ofType(LoadComposeOptions::class.java).compose(loadComposeOptionsProcessor),
                    shared.ofType(MessageDetailAction::class.java).compose(messageActionsInteractorDelegate.actionProcessor()),
                    shared.ofType(PollAction::class.java).compose(pollInteractorDelegate.actionProcessor()),
                    shared.ofType(EventAction::class.java).compose(eventActionsInteractorDelegate.actionProcessor()),
                )
            )
        }
    }
}
