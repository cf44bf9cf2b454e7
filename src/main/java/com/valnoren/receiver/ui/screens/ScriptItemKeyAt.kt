/*
 * Maps a list index to its key by applying the given key function to that item.
 */
package com.valnoren.receiver.ui.screens

/** LazyListScope.items key reader. */
private class ScriptItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
