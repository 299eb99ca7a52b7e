package com.vallelix.viewmodel.rx

import io.reactivex.rxjava3.core.ObservableTransformer

interface Action

interface Result

interface Interactor<A : Action, R : Result> {
    fun actionProcessor(): ObservableTransformer<A, R>
}
