/*
 * Turns a per-element key function into an index lookup: index 2 yields key(items[2]).
 */
package com.valnoren.receiver.ui.screens

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
