/*
 * Index-based content-type lookup that applies contentType to items[index], so an out-of-range
 * index throws.
 */
package com.valnoren.receiver.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
