/*
 * Content-type function that returns null for any item it is given.
 */
package com.valnoren.receiver.ui.screens

/** LazyListScope.items content-type selector. */
private object ItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
