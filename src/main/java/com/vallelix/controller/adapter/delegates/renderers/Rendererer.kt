package com.vallelix.controller.adapter.delegates.renderers

interface Rendererer<T> {
    fun render(item: T)
}
