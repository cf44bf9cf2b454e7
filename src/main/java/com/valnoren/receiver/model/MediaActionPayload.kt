/*
 * Names a media action as text; volume is optional and stays null when absent.
 */
package com.valnoren.receiver.model

data class MediaActionPayload(
    val action: String,
    val volume: Float? = null
)
