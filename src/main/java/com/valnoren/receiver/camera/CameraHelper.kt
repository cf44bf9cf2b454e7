package com.valnoren.receiver.camera

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Takes one JPEG from the camera through WebcamManager's preview, starting it just for the shot.
 */
object CameraHelper {

    private const val FRAME_TIMEOUT_MS = 3000L

    suspend fun captureSnapshot(context: Context): ByteArray? {
        val wasStreaming = WebcamManager.isStreaming.value
        WebcamManager.startStreaming(context)
        if (!WebcamManager.isStreaming.value) return null
        try {
            return withTimeoutOrNull(FRAME_TIMEOUT_MS) {
                var frame = WebcamManager.getLatestFrame()
                while (frame == null) {
                    delay(50)
                    frame = WebcamManager.getLatestFrame()
                }
                frame
            }
        } finally {
            if (!wasStreaming) WebcamManager.stopStreaming()
        }
    }
}
