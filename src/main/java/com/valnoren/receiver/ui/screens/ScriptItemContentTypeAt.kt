/*
 * Maps a list index to its content type by applying the given selector to that item.
 */
package com.valnoren.receiver.ui.screens

/** LazyListScope.items content-type reader. */
private class ScriptItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
