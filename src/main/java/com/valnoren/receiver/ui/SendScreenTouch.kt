/*
 * Posts one touch event as JSON to the host in lastKnownMacIp on the IO dispatcher.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileSenderManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.sendScreenTouchCoroutine(normX: Float, normY: Float, type: String) {
    // With no known host, the function returns without making a request.
    val mac = FileSenderManager.lastKnownMacIp.value ?: return
    withContext(Dispatchers.IO) {
        var conn: java.net.HttpURLConnection? = null
        try {
            conn = java.net.URL("http://$mac:${FileSenderManager.MAC_RECEIVER_PORT}/api/v1/screen/touch").openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            // Both timeouts are 1000 ms, so an unreachable host fails within about a second.
            conn.connectTimeout = 1000
            conn.readTimeout = 1000
            conn.setRequestProperty("Content-Type", "application/json")
            
            // For example, 0.5, 0.25 and "down" give {"x":0.5,"y":0.25,"type":"down"}.
            val json = """{"x":$normX,"y":$normY,"type":"$type"}"""
            conn.outputStream.write(json.toByteArray())
            // Reading responseCode sends the request and waits for the reply; the code is
            // discarded.
            conn.responseCode
        } catch (e: Exception) {
            // Best effort: touch events that fail to send are dropped.
        } finally {
            conn?.disconnect()
        }
    }
}
