/*
 * Contract for anything that draws one item of type T.
 */
package com.vallelix.controller.adapter.delegates.renderers

interface Renderer<T> {
    fun render(item: T)
}
