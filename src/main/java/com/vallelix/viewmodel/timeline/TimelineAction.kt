/*
 * Timeline actions go into an interactor's action processor, and timeline results come out of it.
 * The two sealed hierarchies cover loading, paging back, compose options and restricted timelines.
 */
package com.vallelix.viewmodel.timeline

import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Result

sealed class TimelineAction : Action {
    data class LoadData(
        val networkEid: String,
        val containerEid: String,
        val groupEid: String? = null,
        val userEid: String? = null
    ) : TimelineAction()

    /**
     * Same target as LoadData, plus a date to load messages before, in the form
     * LoadTimelineUseCase takes.
     */
    data class LoadMore(
        val networkEid: String,
        val containerEid: String,
        val groupEid: String? = null,
        val userEid: String? = null,
        val loadBeforeDate: Long? = null
    ) : TimelineAction()

    /**
     * Carries the three arguments that both compose-option use cases take.
     */
    data class LoadComposeOptions(val networkEid: String, val userEid: String?, val containerEid: String) : TimelineAction()

    /**
     * messageType is one of the option names given in ComposeOptions, such as poll.
     */
    data class OpenComposeScreen(
        val containerEid: String,
        val groupEid: String?,
        val userEid: String?,
        val messageType: String
    ) : TimelineAction()
}

sealed class TimelineResult : Result {
    object LoadingStarted : TimelineResult()
    object LoadingFinished : TimelineResult()
    data class LoadingFailed(val error: Throwable) : TimelineResult()
    data class LoadingSucceed(
        val timeline: List<MessageModel>,
        val pinnedMessages: List<MessageModel>,
        val activeUserEid: String?,
        val group: GroupModel?,
        val featureToggles: FeaturesResponse
    ) : TimelineResult()
    /**
     * In MainActivityTest, a network without access_network_users gives BlockedForExternalUser
     * even for an anonymized profile.
     */
    data class TimelineRestricted(val restriction: TimelineRestriction) : TimelineResult()
    data class ComposeOptions(val options: List<String>) : TimelineResult()
    data class SearchEnabledResult(val enabled: Boolean) : TimelineResult()
}

sealed class TimelineRestriction {
    object BlockedForExternalUser : TimelineRestriction()
    object AnonymizedProfile : TimelineRestriction()
}
