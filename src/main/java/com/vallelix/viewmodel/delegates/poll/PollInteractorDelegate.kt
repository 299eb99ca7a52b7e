/*
 * Marks poll actions. The delegate drops every one, giving no result and ending when the action
 * stream ends or fails.
 */
package com.vallelix.viewmodel.delegates.poll

import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result
import io.reactivex.rxjava3.core.ObservableTransformer
import javax.inject.Inject

interface PollAction : Action

class PollInteractorDelegate @Inject constructor() : Interactor<PollAction, Result> {
    override fun actionProcessor() = ObservableTransformer<PollAction, Result> { it.ignoreElements().toObservable() }
}
