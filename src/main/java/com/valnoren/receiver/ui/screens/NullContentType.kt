/*
 * Returns null for any element. It is a singleton, so nothing is allocated per use.
 */
package com.valnoren.receiver.ui.screens

// Default content type for lazy items: always null.
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
