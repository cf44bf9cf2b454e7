/*
 * Snapshot of one incoming file transfer, with a progress fraction derived from its byte counts.
 */
package com.valnoren.receiver.model

data class ActiveTransferState(
    val transferId: String,
    val fileName: String,
    val totalBytes: Long,
    val bytesReceived: Long,
    val speedBytesPerSec: Double,
    val isTransferring: Boolean,
    val destinationFolder: String
) {
    /**
     * Received over total, clamped to 0..1: 512 of 2048 bytes gives 0.25, and 3000 of 2048 gives
     * 1.
     */
    val progress: Float
        get() = if (totalBytes > 0L) {
            (bytesReceived.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            // A zero or negative total reports no progress rather than dividing by zero.
            0f
        }
}
