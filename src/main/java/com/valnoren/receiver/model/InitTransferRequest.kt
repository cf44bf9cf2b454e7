/*
 * Metadata for starting a transfer, carrying the declared size and a SHA-256 digest as text.
 */
package com.valnoren.receiver.model

data class InitTransferRequest(
    val transferId: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val sha256: String,
    val timestamp: Long
)
