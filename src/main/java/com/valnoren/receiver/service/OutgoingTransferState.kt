package com.valnoren.receiver.service

/**
 * Progress of one file sent from the tablet to the Mac's receiver.
 */
data class OutgoingTransferState(
    val fileName: String,
    val totalBytes: Long,
    val receivedBytes: Long,
    val speedBps: Double,
    val isCompleted: Boolean = false,
    val error: String? = null
) {
    val progress: Float
        get() = if (totalBytes > 0L) (receivedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f) else 0f
}
