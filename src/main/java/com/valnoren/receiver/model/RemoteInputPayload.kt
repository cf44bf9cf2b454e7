/*
 * Input event keyed by a type string; dx and dy default to zero, while button, key and text
 * default to null.
 */
package com.valnoren.receiver.model

data class RemoteInputPayload(
    val type: String,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val button: String? = null,
    val key: String? = null,
    val text: String? = null,
)
