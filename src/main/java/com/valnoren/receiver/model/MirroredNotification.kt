/*
 * Copy of one notification's source app, title and text; the remaining fields default to empty,
 * false, null or creation time.
 */
package com.valnoren.receiver.model

data class MirroredNotification(
    val id: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val timestamp: Long = System.currentTimeMillis(),
    val key: String = "",
    val canReply: Boolean = false,
    val isCall: Boolean = false,
    val phoneNumber: String? = null
)
