package com.vallelix.viewmodel.rx

import io.reactivex.rxjava3.core.ObservableTransformer

interface Action

interface Result

/** Turns actions into results. No message, poll or event action is sent in this code: their delegates give none. */
interface Interactor<A : Action, R : Result> {
    fun actionProcessor(): ObservableTransformer<A, R>
}
