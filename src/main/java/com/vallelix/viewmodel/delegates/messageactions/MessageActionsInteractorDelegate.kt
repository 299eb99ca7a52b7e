/*
 * Gives the message-detail action and result types. The delegate drops every action and emits no
 * result, ending when the action stream ends or fails. So this delegate never yields a Navigation
 * result.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.ui.navigation.NavigateToCompose
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.ObservableTransformer
import javax.inject.Inject

interface MessageDetailAction : Action

sealed class MessageDetailResult : Result {
    /**
     * Carries the compose destination as a result, as MainActivityTest awaits it for
     * OpenComposeScreen.
     */
    data class Navigation(val navigateTo: NavigateToCompose) : MessageDetailResult()
}

class MessageActionsInteractorDelegate @Inject constructor() : Interactor<MessageDetailAction, MessageDetailResult> {
    override fun actionProcessor() =
        ObservableTransformer<MessageDetailAction, MessageDetailResult> { it.ignoreElements().toObservable() }
}
