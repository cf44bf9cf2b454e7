/*
 * Sends files and images from this device to a receiver on the local network over HTTP on port
 * 8768, and finds that receiver's address. The last known address lives in a StateFlow backed by
 * shared preferences. resolveTargetMac first tries that address with a short TCP connect and
 * otherwise sweeps the local /24 subnet in parallel batches. Upload methods POST raw bodies to
 * /api/v1/receive, with name, size, type and target folder in headers. sendUriToMac publishes
 * progress through outgoingTransfer, and the multi-file and photo-backup methods reuse it one URI
 * at a time, so the flow only ever describes the most recent transfer.
 */
package com.valnoren.receiver.service

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a singleton object, both flows live for the whole process, so any collector sees the latest
 * address and transfer state.
 */
object FileSenderManager {

    private const val TAG = "FileSenderManager"
    /**
     * This is the only port used, both for reachability probes and for every HTTP request built
     * below.
     */
    const val MAC_RECEIVER_PORT = 8768
    private const val PREFS_NAME = "valnoren_sender_prefs"
    private const val KEY_MAC_IP = "last_known_mac_ip"

    /**
     * Stays null until the first sendUriToMac call. After that it keeps the latest file's
     * progress, completed or error state, because nothing here resets it to null.
     */
    private val _outgoingTransfer = MutableStateFlow<OutgoingTransferState?>(null)
    val outgoingTransfer: StateFlow<OutgoingTransferState?> = _outgoingTransfer.asStateFlow()

    // Last known Mac IP, persisted in shared preferences
    private val _lastKnownMacIp = MutableStateFlow("192.168.1.4")
    val lastKnownMacIp: StateFlow<String> = _lastKnownMacIp.asStateFlow()

    /**
     * Overwrites the in-memory address with the saved one, but only if a non-empty value exists,
     * so the built-in starting value survives a first run. resolveTargetMac calls it on every
     * resolution, so calling it repeatedly is expected.
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_MAC_IP, null)
        if (!saved.isNullOrEmpty()) {
            _lastKnownMacIp.value = saved
        }
    }

    fun setLastKnownMacIp(context: Context, ip: String) {
        // Ignores empty input, the IPv4 loopback and anything beginning with "::" (for example
        // "::1"), so none of these can replace the stored address.
        if (ip.isEmpty() || ip == "127.0.0.1" || ip.startsWith("::")) return
        // Skipping an unchanged address avoids rewriting preferences and logging on every call.
        if (_lastKnownMacIp.value == ip) return
        _lastKnownMacIp.value = ip
        // apply() writes to disk asynchronously; the flow above is already updated, so readers see
        // the new address immediately.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_MAC_IP, ip).apply()
        Log.i(TAG, "Recorded active Mac IP: $ip")
    }

    /**
     * Auto-resolves Mac IP. If last IP is valid and reachable, uses it.
     * Else, scans subnet in parallel.
     */
    suspend fun resolveTargetMac(context: Context, localIp: String): String = withContext(Dispatchers.IO) {
        // Reloading preferences first means an address saved by an earlier process is probed
        // before any scan.
        init(context)
        val lastIp = _lastKnownMacIp.value
        if (!lastIp.isNullOrEmpty() && isMacReceiverReachable(lastIp)) {
            return@withContext lastIp
        }

        // Scan local subnet
        val baseSubnet = if (localIp.contains('.')) {
            localIp.substringBeforeLast('.') + "."
        } else "192.168.1."
        
        Log.i(TAG, "Scanning subnet $baseSubnet* for Mac receiver port $MAC_RECEIVER_PORT...")
        val foundIp = scanSubnetForReceiver(baseSubnet)
        if (foundIp != null) {
            // Persisting the hit lets the next call succeed with one 400 ms probe instead of a
            // full sweep.
            setLastKnownMacIp(context, foundIp)
            return@withContext foundIp
        }
        
        // Fall back to the last known IP
        lastIp
    }

    /**
     * Counts as reachable only when a TCP connect to the port completes within 400 ms. No data is
     * sent, and the socket closes at once. Refusal, timeout or a bad address all give false.
     */
    private fun isMacReceiverReachable(ip: String): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, MAC_RECEIVER_PORT), 400)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun scanSubnetForReceiver(baseSubnet: String): String? = withContext(Dispatchers.IO) {
        // Host numbers 1 to 254 skip the network (.0) and broadcast (.255) addresses.
        val ipsToScan = (1..254).toList()
        var resolved: String? = null
        coroutineScope {
            // Probe in batches of 32 concurrent connections
            for (chunk in ipsToScan.chunked(32)) {
                // Each batch starts up to 32 probes at once. 254 addresses make 7 batches of 32
                // and one of 30, so a subnet where every probe times out takes roughly 8 × 400 ms.
                val jobs = chunk.map { idx ->
                    async {
                        val testIp = "$baseSubnet$idx"
                        if (isMacReceiverReachable(testIp)) testIp else null
                    }
                }
                // Results are awaited in address order, so the lowest reachable address in a batch
                // wins even if a higher one answered first. After the break, the batch's remaining
                // probes still run until coroutineScope waits for them.
                for (job in jobs) {
                    val match = job.await()
                    if (match != null) {
                        resolved = match
                        break
                    }
                }
                // Stops before launching the next batch once a match is found.
                if (resolved != null) break
            }
        }
        resolved
    }

    /**
     * Asks the Mac receiver to unlock, authenticating with a bearer token.
     */
    suspend fun requestMacUnlock(macIp: String, token: String): Boolean = withContext(Dispatchers.IO) {
        // Returns true only for HTTP 200. Other status codes and any exception return false, and
        // the connection is disconnected on every path.
        var conn: HttpURLConnection? = null
        try {
            conn = URL("http://$macIp:$MAC_RECEIVER_PORT/api/v1/mac/unlock")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            conn.setRequestProperty("Authorization", "Bearer $token")
            
            val body = "{}"
            conn.outputStream.write(body.toByteArray())
            
            // Reading responseCode completes the request and blocks for the reply, up to
            // readTimeout.
            conn.responseCode == 200
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting Mac unlock: ${e.message}")
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends a byte array directly to the Mac as a PNG image.
     */
    suspend fun sendBytesToMac(
        bytes: ByteArray,
        fileName: String,
        macIp: String,
        targetSubfolder: String = "Desktop"
    ): Boolean = withContext(Dispatchers.IO) {
        // The content type is always declared as image/png, whatever the bytes contain.
        var conn: HttpURLConnection? = null
        try {
            conn = URL("http://$macIp:$MAC_RECEIVER_PORT/api/v1/receive")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 6000
            conn.readTimeout = 30000
            // URL-encoding keeps spaces and non-ASCII characters out of the raw header: "my
            // pic.png" is sent as "my+pic.png".
            conn.setRequestProperty("X-File-Name", URLEncoder.encode(fileName, "UTF-8"))
            conn.setRequestProperty("X-File-Size", bytes.size.toString())
            conn.setRequestProperty("X-File-Type", "image/png")
            conn.setRequestProperty("X-Target-Folder", targetSubfolder)
            // Fixed-length mode streams without buffering the body, and the declared length must
            // equal bytes.size, which is exactly what gets written.
            conn.setFixedLengthStreamingMode(bytes.size)

            conn.outputStream.use { out ->
                out.write(bytes)
                out.flush()
            }
            conn.responseCode == 200
        } catch (e: Exception) {
            Log.e(TAG, "Error sending bytes to Mac: ${e.message}")
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends multiple URIs to Mac
     */
    suspend fun sendMultipleUrisToMac(
        context: Context,
        uris: List<Uri>,
        macIp: String,
        targetSubfolder: String = "Downloads"
    ): Int = withContext(Dispatchers.IO) {
        // Sends run one after another, and a failure does not stop later files. Sending five URIs
        // with two failures returns 3, and each send replaces outgoingTransfer.
        var successCount = 0
        for (uri in uris) {
            val success = sendUriToMac(context, uri, macIp, targetSubfolder)
            if (success) successCount++
        }
        successCount
    }

    /**
     * Streams a content URI to the Mac, with the file metadata sent as request headers.
     */
    suspend fun sendUriToMac(
        context: Context,
        uri: Uri,
        macIp: String,
        targetSubfolder: String = "Downloads"
    ): Boolean = withContext(Dispatchers.IO) {
        val contentResolver = context.contentResolver
        var fileName = "file_${System.currentTimeMillis()}"
        // -1 marks an unknown size. It selects chunked streaming below and is sent as-is in
        // X-File-Size.
        var fileSize = -1L
        val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"

        // 1. Resolve file name and size from metadata cursor
        try {
            // A null projection returns every column. A missing name or size column (index -1)
            // leaves the defaults in place.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx != -1) {
                        fileName = cursor.getString(nameIdx) ?: fileName
                    }
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIdx != -1) {
                        fileSize = cursor.getLong(sizeIdx)
                    }
                }
            }
        } catch (e: Exception) {
            // Graceful fallback
        }

        // 2. Resolve file size from ParcelFileDescriptor if metadata size query failed
        if (fileSize <= 0L) {
            // The descriptor's statSize can also be negative when the provider cannot tell, in
            // which case the size stays unknown.
            try {
                contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    fileSize = pfd.statSize
                }
            } catch (e: Exception) {}
        }

        // Published before connecting, so observers show the file at zero progress even if the
        // connection then fails.
        _outgoingTransfer.value = OutgoingTransferState(
            fileName = fileName,
            totalBytes = fileSize,
            receivedBytes = 0L,
            speedBps = 0.0
        )

        var conn: HttpURLConnection? = null
        try {
            conn = URL("http://$macIp:$MAC_RECEIVER_PORT/api/v1/receive")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 6000
            conn.readTimeout = 60000
            conn.setRequestProperty("X-File-Name", URLEncoder.encode(fileName, "UTF-8"))
            conn.setRequestProperty("X-File-Size", fileSize.toString())
            conn.setRequestProperty("X-File-Type", mimeType)
            conn.setRequestProperty("X-Target-Folder", targetSubfolder)

            // Chunked mode when the size is unknown, fixed-length otherwise
            if (fileSize <= 0L) {
                // Chunked mode sends 64 KiB chunks, which lets the body go out without a known
                // total length.
                conn.setChunkedStreamingMode(65536)
            } else {
                conn.setFixedLengthStreamingMode(fileSize)
            }

            // Opened after the connection is configured. A null stream throws into the catch
            // below, which publishes an error state.
            val inputStream = contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("Cannot open input stream for $uri")

            val buffer = ByteArray(65536)
            var transferred = 0L
            var lastUpdateTime = System.currentTimeMillis()
            var transferredSinceLastUpdate = 0L

            inputStream.use { input ->
                conn.outputStream.use { out ->
                    var n: Int
                    while (input.read(buffer).also { n = it } != -1) {
                        out.write(buffer, 0, n)
                        transferred += n
                        transferredSinceLastUpdate += n

                        val now = System.currentTimeMillis()
                        val elapsed = now - lastUpdateTime
                        // Throttles updates to at least 300 ms apart. 1,500,000 bytes over 300 ms
                        // gives 5,000,000 B/s. Speed covers only the bytes since the last update,
                        // and a final interval shorter than 300 ms is never published.
                        if (elapsed >= 300L) {
                            val speed = (transferredSinceLastUpdate.toDouble() * 1000.0) / elapsed
                            _outgoingTransfer.value = OutgoingTransferState(
                                fileName = fileName,
                                totalBytes = fileSize,
                                receivedBytes = transferred,
                                speedBps = speed
                            )
                            lastUpdateTime = now
                            transferredSinceLastUpdate = 0L
                        }
                    }
                    out.flush()
                }
            }

            // Read only after the output stream is closed, so the whole body has been sent before
            // waiting for the receiver's status.
            val code = conn.responseCode
            if (code != 200) {
                throw IllegalStateException("Mac returned HTTP $code")
            }

            // On completion receivedBytes is set to fileSize rather than the counted total.
            _outgoingTransfer.value = OutgoingTransferState(
                fileName = fileName,
                totalBytes = fileSize,
                receivedBytes = fileSize,
                speedBps = 0.0,
                isCompleted = true
            )

            Log.i(TAG, "Successfully sent $fileName to Mac ($macIp)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send $fileName to Mac: ${e.message}")
            // The error state resets receivedBytes to 0 however far the upload got. Its message
            // comes from the exception, for example "Mac returned HTTP 500".
            _outgoingTransfer.value = OutgoingTransferState(
                fileName = fileName,
                totalBytes = fileSize,
                receivedBytes = 0L,
                speedBps = 0.0,
                error = e.message ?: "Transfer failed"
            )
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends the 25 most recently added images to the Mac's Pictures/Camera folder.
     */
    suspend fun backupRecentCameraPhotos(
        context: Context,
        macIp: String
    ): Int = withContext(Dispatchers.IO) {
        var backedUpCount = 0
        try {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
            )
            // Newest first, so the 25-row limit below picks the most recently added images.
            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
            
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                var checkedCount = 0
                // The limit counts rows attempted, not successes. Twenty-five attempts with 20
                // successes returns 20.
                while (cursor.moveToNext() && checkedCount < 25) {
                    checkedCount++
                    val id = cursor.getLong(idIndex)
                    // Builds each image's content URI from its row ID so sendUriToMac can query
                    // and stream it.
                    val photoUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id.toString()
                    )
                    val success = sendUriToMac(
                        context,
                        photoUri,
                        macIp,
                        targetSubfolder = "Pictures/Camera"
                    )
                    if (success) backedUpCount++
                }
            }
        } catch (e: Exception) {
            // A failing query is only logged, and the count of photos already sent is still
            // returned.
            Log.e(TAG, "Error during camera backup: ${e.message}")
        }
        backedUpCount
    }
}
