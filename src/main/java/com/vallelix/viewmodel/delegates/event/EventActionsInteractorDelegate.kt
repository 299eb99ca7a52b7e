/*
 * Marks event actions. The delegate drops every one, emitting no result and ending when the action
 * stream ends or fails.
 */
package com.vallelix.viewmodel.delegates.event

import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.ObservableTransformer
import javax.inject.Inject

interface EventAction : Action

class EventActionsInteractorDelegate @Inject constructor() : Interactor<EventAction, Result> {
    override fun actionProcessor() = ObservableTransformer<EventAction, Result> { it.ignoreElements().toObservable() }
}
