/*
 * Stores a paired device's auth token; both timestamps default to construction time in epoch
 * milliseconds.
 */
package com.valnoren.receiver.model

data class PairedDevice(
    val deviceId: String,
    val deviceName: String,
    val clientAuthToken: String,
    val pairedAt: Long = System.currentTimeMillis(),
    val lastTransferAt: Long = System.currentTimeMillis(),
)
