/*
 * Describes one transferred file by name, size, MIME type, folder, SHA-256 string and destination
 * type; uri may be null, and timestamp defaults to construction time in milliseconds.
 */
package com.valnoren.receiver.model

data class TransferRecord(
    val id: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val folder: String,
    val uri: String?,
    val timestamp: Long = System.currentTimeMillis(),
    val sha256: String,
    val destinationType: DestinationType,
)
