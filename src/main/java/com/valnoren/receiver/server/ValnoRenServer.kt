/*
 * Runs a small HTTP/1.1 server on a plain ServerSocket that a paired computer calls to send files,
 * clipboard text, battery state and commands, and to pull files, camera images and a live event
 * stream. start() runs an accept loop on a cached thread pool and hands each accepted socket to
 * handleClient, which reads the request line and headers byte by byte, picks a handler by method
 * and path, and closes the socket unless the handler keeps it open. Most handlers first pass the
 * Authorization header to PairingManager; /pair is gated only by the PIN in its body. A file
 * transfer takes two calls: init stores an InitTransferRequest in pendingTransfers under its
 * transferId, and upload removes that entry and streams exactly fileSize bytes into
 * MediaStoreSaver. Server-Sent Events subscribers are kept in sseClients, and every broadcast,
 * greeting and heartbeat write locks the target stream so frames never interleave.
 */
package com.valnoren.receiver.server

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.webkit.MimeTypeMap
import com.valnoren.receiver.MainActivity
import com.valnoren.receiver.camera.CameraHelper
import com.valnoren.receiver.camera.WebcamManager
import com.valnoren.receiver.model.ActiveTransferState
import com.valnoren.receiver.model.InitTransferRequest
import com.valnoren.receiver.model.MediaActionPayload
import com.valnoren.receiver.model.MirroredNotification
import com.valnoren.receiver.model.RemoteInputPayload
import com.valnoren.receiver.model.TransferRecord
import com.valnoren.receiver.security.PairingManager
import com.valnoren.receiver.service.FileReceiverForegroundService
import com.valnoren.receiver.service.ValnoRenNotificationListenerService
import com.valnoren.receiver.service.FileSenderManager
import com.valnoren.receiver.storage.MediaStoreSaver
import com.valnoren.receiver.storage.StorageResolver
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Every constructor callback is invoked on an executor thread serving a request, never on the main
 * thread. onTransferProgress is called from inside MediaStoreSaver's progress callback while the
 * upload is still streaming.
 */
class ValnoRenServer(
    private val context: Context,
    private val pairingManager: PairingManager,
    private val port: Int = FileReceiverForegroundService.SERVER_PORT,
    private val onTransferProgress: (ActiveTransferState) -> Unit,
    private val onTransferComplete: (TransferRecord) -> Unit,
    private val onTransferError: (transferId: String, error: String) -> Unit,
    private val onClipboardReceived: (text: String) -> Unit,
    private val onRingRequested: () -> Unit = {},
    private val onRingStopRequested: () -> Unit = {},
    private val onOpenUrl: (url: String) -> Unit = {},
    private val onMacBatteryReceived: (percentage: Int, isCharging: Boolean) -> Unit = { _, _ -> },
    private val onAiSolveRequested: (filePath: File, fileName: String) -> Unit = { _, _ -> }
) {
    // Null before start() succeeds and after stop(); the accept loop checks isClosed on it each
    // time round.
    private var serverSocket: ServerSocket? = null
    // Read by the accept loop and by every heartbeat loop to decide whether to keep running.
    // stop() clears it, and so does start() when binding the port fails.
    private var isRunning = false
    // A var because stop() calls shutdownNow, which leaves the pool unusable, and start() then
    // replaces it. The same pool runs the accept loop, every client handler, heartbeat loops and
    // broadcast writes, so it grows with the number of open connections.
    private var executor = Executors.newCachedThreadPool()

    // Shared by transfer init (unique names), upload streaming and the gallery copy in
    // handleAiSolve.
    private val mediaStoreSaver = MediaStoreSaver(context)

    // Map to track pending transfer requests, where key is transferId
    private val pendingTransfers = ConcurrentHashMap<String, InitTransferRequest>()

    // SSE (Server-Sent Events) client streams
    private val sseClients = CopyOnWriteArrayList<OutputStream>()

    // Builds one SSE frame (event line, data line, blank line) and queues a separate write task
    // for each subscriber. For example, ("battery", {"percentage":80}) becomes "event:
    // battery\ndata: {"percentage":80}\n\n". JSONObject.toString produces a single line, so the
    // data always fits one data field. Because every event for every client is its own task, a
    // slow client does not hold up the others. Two events sent back to back reach one stream in
    // whatever order their tasks run.
    fun broadcastEvent(eventType: String, json: JSONObject) {
        val eventText = "event: $eventType\ndata: $json\n\n"
        // Encoded once and shared by all subscriber tasks.
        val bytes = eventText.toByteArray(Charsets.UTF_8)
        val iterator = sseClients.iterator()
        while (iterator.hasNext()) {
            val out = iterator.next()
            executor.execute {
                try {
                    // Locks on the same stream object as the greeting and heartbeat writes in
                    // handleEventsStream, so bytes from different frames never mix on the wire.
                    synchronized(out) {
                        out.write(bytes)
                        out.flush()
                    }
                } catch (e: Exception) {
                    // Any write failure drops the stream from the list. The socket itself is
                    // closed by the heartbeat task's finally block once its own write fails or its
                    // loop ends.
                    sseClients.remove(out)
                }
            }
        }
    }

    // The "source" field marks text that comes from this device, so the receiving side can tell it
    // apart from text it sent itself.
    fun broadcastClipboard(text: String) {
        val json = JSONObject().apply {
            put("text", text)
            put("timestamp", System.currentTimeMillis())
            put("source", "tablet")
        }
        broadcastEvent("clipboard", json)
    }

    // Carries the same fields as the battery event sent on subscribe, plus a timestamp.
    fun broadcastBattery(percentage: Int, isCharging: Boolean) {
        val json = JSONObject().apply {
            put("percentage", percentage)
            put("isCharging", isCharging)
            put("source", "tablet")
            put("timestamp", System.currentTimeMillis())
        }
        broadcastEvent("battery", json)
    }

    // dx and dy are always present. button, key and text are added only when non-null, so a client
    // has to treat them as optional.
    fun broadcastRemoteInput(payload: RemoteInputPayload) {
        val json = JSONObject().apply {
            put("type", payload.type)
            put("dx", payload.dx)
            put("dy", payload.dy)
            payload.button?.let { put("button", it) }
            payload.key?.let { put("key", it) }
            payload.text?.let { put("text", it) }
        }
        broadcastEvent("remote_input", json)
    }

    // volume is written as a double and left out when null.
    fun broadcastMediaAction(payload: MediaActionPayload) {
        val json = JSONObject().apply {
            put("action", payload.action)
            payload.volume?.let { put("volume", it.toDouble()) }
        }
        broadcastEvent("media", json)
    }

    fun broadcastRemoteCommand(commandId: String) {
        val json = JSONObject().apply {
            put("commandId", commandId)
        }
        broadcastEvent("command", json)
    }

    fun broadcastRingMac() {
        val json = JSONObject().apply {
            put("action", "start")
        }
        broadcastEvent("ring_mac", json)
    }

    // A null phoneNumber becomes "", so the key is always present. A call notification goes out
    // twice with the same payload: once as "notification" and once as "call".
    fun broadcastNotification(notif: MirroredNotification) {
        val json = JSONObject().apply {
            put("id", notif.id)
            put("appName", notif.appName)
            put("title", notif.title)
            put("text", notif.text)
            put("timestamp", notif.timestamp)
            put("key", notif.key)
            put("canReply", notif.canReply)
            put("isCall", notif.isCall)
            put("phoneNumber", notif.phoneNumber ?: "")
        }
        broadcastEvent("notification", json)
        if (notif.isCall) {
            broadcastEvent("call", json)
        }
    }

    // Sends a URL to subscribers as an "open_url_on_mac" event; the server does not open it
    // itself.
    fun broadcastOpenUrlOnMac(url: String) {
        val json = JSONObject().apply {
            put("url", url)
        }
        broadcastEvent("open_url_on_mac", json)
    }

    // Does nothing while already running. When the port cannot be bound, for example because it is
    // already in use, the error is logged and isRunning is reset so start() can be called again.
    // Only the accept loop runs here; each accepted socket becomes its own pool task.
    fun start() {
        if (isRunning) return
        isRunning = true
        // Replaces the pool that a previous stop() shut down.
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()
        try {
            // The single-argument constructor binds the port on all local interfaces.
            serverSocket = ServerSocket(port)
            executor.execute {
                // The loop ends when stop() clears the flag or closes the socket. Closing makes
                // the blocked accept() throw, and that exception is logged only if isRunning is
                // still true, so a normal stop is silent.
                while (isRunning && serverSocket?.isClosed == false) {
                    try {
                        val clientSocket = serverSocket?.accept()
                        if (clientSocket != null) {
                            executor.execute { handleClient(clientSocket) }
                        }
                    } catch (e: Exception) {
                        if (isRunning) {
                            Log.e(TAG, "Accept error: ${e.message}")
                        }
                    }
                }
            }
            Log.i(TAG, "ValnoRen Server started on port $port")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start server on port $port: ${e.message}")
            isRunning = false
        }
    }

    // The order matters. Clearing the flag first keeps the accept exception from being logged.
    // Closing the socket unblocks accept(). Closing SSE streams makes pending writes fail.
    // shutdownNow then interrupts heartbeat sleeps and other blocked tasks.
    fun stop() {
        isRunning = false
        try {
            serverSocket?.close()
        } catch (_: Exception) {}
        serverSocket = null
        
        // Disconnect active SSE client connections
        sseClients.forEach {
            try { it.close() } catch (_: Exception) {}
        }
        sseClients.clear()
        
        // Interrupts sleeping heartbeat tasks, whose InterruptedException is caught and leads to
        // their finally cleanup.
        executor.shutdownNow()
        Log.i(TAG, "ValnoRen Server stopped")
    }

    // Serves exactly one request per connection. keepAlive becomes true only for the SSE and MJPEG
    // endpoints, which means the handler has taken over the socket's lifetime and the finally
    // block must not drain or close it.
    private fun handleClient(socket: Socket) {
        val headers = mutableMapOf<String, String>()
        var requestInput: InputStream? = null
        var keepAlive = false
        try {
            // Disables Nagle's algorithm so small JSON replies and SSE frames go out at once
            // instead of waiting to be batched.
            socket.tcpNoDelay = true
            val clientIp = socket.inetAddress?.hostAddress
            // Skips IPv4 loopback and any address starting with "::" (such as "::1"); any other
            // peer address is recorded through FileSenderManager.
            if (!clientIp.isNullOrEmpty() && clientIp != "127.0.0.1" && !clientIp.startsWith("::")) {
                FileSenderManager.setLastKnownMacIp(context, clientIp)
            }
            val input = socket.getInputStream()
            requestInput = input
            val output = socket.getOutputStream()

            // A connection that closes before sending anything yields null and gets no response.
            val requestLine = readLine(input) ?: return
            // For example, "GET /api/v1/files/list?folder=DCIM HTTP/1.1" gives method GET, path
            // "/api/v1/files/list" and query "folder=DCIM". The protocol version is ignored.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return

            val method = parts[0].uppercase()
            val fullPath = parts[1]
            val queryIdx = fullPath.indexOf('?')
            val path = if (queryIdx != -1) fullPath.substring(0, queryIdx) else fullPath
            val queryString = if (queryIdx != -1) fullPath.substring(queryIdx + 1) else ""

            // Parse Headers
            var line = readLine(input)
            // readLine strips CR, so an empty line means the "\r\n" that ends the headers; null
            // means EOF. Names are lowercased and trimmed. The last of any duplicate header wins,
            // and lines without a colon, or with the colon first, are skipped.
            while (!line.isNullOrEmpty()) {
                val colonIdx = line.indexOf(':')
                if (colonIdx > 0) {
                    val key = line.substring(0, colonIdx).trim().lowercase()
                    val value = line.substring(colonIdx + 1).trim()
                    headers[key] = value
                }
                line = readLine(input)
            }

            when {
                // The router does no authentication itself. Each handler checks it, except ping,
                // pair and hotspot status, which answer anyone.
                method == "GET" && path == "/api/v1/ping" -> {
                    handlePing(output)
                }

                method == "POST" && path == "/api/v1/pair" -> {
                    handlePair(input, output, headers)
                }

                method == "POST" && path == "/api/v1/transfer/init" -> {
                    handleTransferInit(input, output, headers)
                }

                method == "POST" && path == "/api/v1/transfer/upload" -> {
                    handleTransferUpload(input, output, headers, queryString)
                }

                method == "POST" && path == "/api/v1/clipboard" -> {
                    handleClipboardPost(input, output, headers)
                }

                // Both paths lead to the same event stream.
                method == "GET" && (path == "/api/v1/events" || path == "/api/v1/clipboard/events") -> {
                    keepAlive = handleEventsStream(output, headers, socket)
                }

                method == "POST" && path == "/api/v1/ring" -> {
                    handleRing(output, headers)
                }

                method == "POST" && path == "/api/v1/ring/stop" -> {
                    handleRingStop(output, headers)
                }

                method == "POST" && path == "/api/v1/open-url" -> {
                    handleOpenUrl(input, output, headers)
                }

                method == "POST" && path == "/api/v1/mac/battery" -> {
                    handleMacBattery(input, output, headers)
                }

                method == "POST" && path == "/api/v1/tablet/action" -> {
                    handleTabletAction(input, output, headers)
                }

                method == "POST" && path == "/api/v1/notifications/reply" -> {
                    handleNotificationReply(input, output, headers)
                }

                method == "GET" && path == "/api/v1/camera/snapshot" -> {
                    handleCameraSnapshot(output, headers)
                }

                method == "GET" && path == "/api/v1/files/list" -> {
                    handleFilesList(output, headers, queryString)
                }

                method == "GET" && path == "/api/v1/files/download" -> {
                    handleFileDownload(output, headers, queryString)
                }

                method == "POST" && path == "/api/v1/hotspot/toggle" -> {
                    handleHotspotToggle(output, headers)
                }

                method == "GET" && path == "/api/v1/hotspot/status" -> {
                    handleHotspotStatus(output, headers)
                }

                method == "POST" && path == "/api/v1/ai/solve" -> {
                    handleAiSolve(input, output, headers)
                }

                method == "POST" && path == "/api/v1/audio/play" -> {
                    handleAudioPlay(output, headers)
                }

                // This handler blocks inside its frame loop until the client goes away and closes
                // the socket itself. Returning true stops finally from repeating that work.
                method == "GET" && path == "/api/v1/webcam/stream" -> {
                    keepAlive = handleWebcamStream(output, headers, queryString, socket)
                }

                method == "GET" && path == "/api/v1/webcam/frame" -> {
                    handleWebcamFrame(output, headers, queryString)
                }

                method == "POST" && path == "/api/v1/webcam/control" -> {
                    handleWebcamControl(input, output, headers)
                }

                method == "POST" && path == "/api/v1/phone/decline-call" -> {
                    handlePhoneDeclineCall(input, output, headers)
                }

                method == "POST" && path == "/api/v1/phone/mute" -> {
                    handlePhoneMute(output, headers)
                }

                method == "POST" && path == "/api/v1/unpair" -> {
                    handleUnpair(input, output, headers)
                }

                else -> {
                    // Covers both unknown paths and known paths called with the wrong method.
                    writeResponse(output, 404, "Not Found", "application/json",
                        """{"error":"Not Found"}""".toByteArray())
                }
            }
            
            // The return still runs finally, which checks keepAlive to leave the socket open.
            if (keepAlive) {
                return // Keep socket and streams active!
            }
        } catch (e: Exception) {
            // Exceptions thrown by handlers, such as a JSONException from a malformed or empty
            // body, end up here. They are only logged and no response is written, so the client
            // just sees the connection close.
            Log.e(TAG, "Error handling client request: ${e.message}")
        } finally {
            // For standard non-keepAlive connections, clear any unread incoming bytes
            // and explicitly close the socket.
            if (!keepAlive) {
                try {
                    // Skips only bytes already buffered (available() never blocks), so closing
                    // does not find unread input. Closing a TCP socket that still has unread data
                    // can send a reset, which may cut off the response just written. Bytes still
                    // in transit are not waited for.
                    val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
                    val stream = requestInput
                    if (contentLength > 0 && stream != null) {
                        val available = stream.available()
                        if (available > 0) {
                            stream.skip(available.toLong())
                        }
                    }
                    socket.close()
                } catch (_: Exception) {}
            }
        }
    }

    // Answers without authentication, so an unpaired client can find the device and see its name,
    // free space and battery before pairing.
    private fun handlePing(output: OutputStream) {
        val statFs = StatFs(Environment.getDataDirectory().path)
        // Free bytes on the data partition; for example, 1,000,000 available blocks of 4096 bytes
        // gives 4,096,000,000.
        val freeBytes = statFs.availableBlocksLong * statFs.blockSizeLong

        // With a null receiver, registerReceiver registers nothing and just returns the current
        // sticky battery broadcast, or null.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, level 45 with scale 50 gives 45 * 100 / 50 = 90. A missing intent or bad
        // values report 100.
        val batteryPct = if (level >= 0 && scale > 0) (level * 100 / scale) else 100

        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery on the charger also counts as charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        val body = JSONObject().apply {
            put("status", "ONLINE")
            put("version", 1)
            put("deviceId", pairingManager.getReceiverId())
            put("deviceName", pairingManager.getDeviceName())
            put("deviceType", if (pairingManager.isTabletDevice()) "tablet" else "phone")
            put("freeSpaceBytes", freeBytes)
            put("isServiceActive", true)
            put("supportsClipboardSync", true)
            put("batteryPercentage", batteryPct)
            put("isCharging", isCharging)
            put("features", JSONArray(listOf("clipboard", "remote_input", "media_control", "remote_commands", "presentation", "ring", "battery", "notifications", "open_url")))
        }
        writeJsonResponse(output, 200, "OK", body)
    }

    // The callback runs before the reply, and the reply does not wait for any ringing to start.
    private fun handleRing(output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        onRingRequested()

        val body = JSONObject().apply { put("status", "RINGING") }
        writeJsonResponse(output, 200, "OK", body)
    }

    private fun handleRingStop(output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        onRingStopRequested()

        val body = JSONObject().apply { put("status", "STOPPED") }
        writeJsonResponse(output, 200, "OK", body)
    }

    // An empty or missing body gives JSONObject("") a zero-length string, which throws, so the
    // request ends in handleClient's catch with no response. A body without "url" is still
    // answered OPENED.
    private fun handleOpenUrl(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val payloadBytes = readExactBytes(input, contentLength)
        val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))
        val url = payloadJson.optString("url", "")

        if (url.isNotEmpty()) {
            onOpenUrl(url)
        }

        val body = JSONObject().apply { put("status", "OPENED") }
        writeJsonResponse(output, 200, "OK", body)
    }

    // Unlike the other POST handlers, the body is the raw image bytes, not JSON. The image is
    // written to a cache folder, copied to the gallery and passed to onAiSolveRequested; the reply
    // only says it was queued.
    private fun handleAiSolve(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength <= 0) {
            val body = JSONObject().apply { put("error", "Missing content-length") }
            writeJsonResponse(output, 400, "Bad Request", body)
            return
        }

        // Read image content
        val payloadBytes = readExactBytes(input, contentLength)
        
        // The client may name the file with this header; otherwise a timestamped .png name is
        // used.
        val fileName = headers["x-valnoren-file-name"] ?: "Gemini_Question_${System.currentTimeMillis()}.png"
        
        val cacheDir = File(context.cacheDir, "ai_questions")
        cacheDir.mkdirs()
        val imageFile = File(cacheDir, fileName)
        // Compares canonical paths so that names like "../x" or "a/../../y", which resolve outside
        // the cache folder, get a 400. Requiring the trailing separator also rejects names such as
        // "." that resolve to the folder itself.
        if (!imageFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
            val body = JSONObject().apply { put("error", "Invalid file name") }
            writeJsonResponse(output, 400, "Bad Request", body)
            return
        }
        // Overwrites any earlier cache file with the same name.
        imageFile.writeBytes(payloadBytes)

        // Also keep a copy in the gallery; failures are ignored
        try {
            // Gets a fresh random transferId, so the gallery copy never touches pendingTransfers.
            mediaStoreSaver.saveStream(
                transferId = UUID.randomUUID().toString(),
                fileName = fileName,
                fileSize = payloadBytes.size.toLong(),
                expectedSha256 = "",
                input = ByteArrayInputStream(payloadBytes),
                onProgress = { _, _ -> }
            )
        } catch (e: Exception) {
        }

        // The callback gets the cache copy, not the gallery copy.
        onAiSolveRequested(imageFile, fileName)
        
        val body = JSONObject().apply { 
            put("status", "QUEUED") 
            put("fileName", fileName)
            put("message", "Question received. Solving with Gemini on Moto Pad.")
        }
        writeJsonResponse(output, 200, "OK", body)
    }

    // Missing fields default to 100 percent and not charging. An empty body throws during parsing,
    // like in handleOpenUrl.
    private fun handleMacBattery(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val payloadBytes = readExactBytes(input, contentLength)
        val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))
        val percentage = payloadJson.optInt("percentage", 100)
        val isCharging = payloadJson.optBoolean("isCharging", false)

        onMacBatteryReceived(percentage, isCharging)

        val body = JSONObject().apply { put("status", "SAVED") }
        writeJsonResponse(output, 200, "OK", body)
    }

    // Relays whatever eventType and data the client sends to every SSE subscriber, including the
    // sender if it is subscribed. When "data" is missing or not an object, an empty object is
    // sent. An empty eventType is answered BROADCASTED but nothing is sent.
    private fun handleTabletAction(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val payloadBytes = readExactBytes(input, contentLength)
        val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))
        
        val eventType = payloadJson.optString("eventType", "")
        val data = payloadJson.optJSONObject("data") ?: JSONObject()
        
        if (eventType.isNotEmpty()) {
            broadcastEvent(eventType, data)
        }
        
        val body = JSONObject().apply { put("status", "BROADCASTED") }
        writeJsonResponse(output, 200, "OK", body)
    }

    // Empty text skips the callback but is still answered SYNCED with the server's current time.
    private fun handleClipboardPost(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val payloadBytes = readExactBytes(input, contentLength)
        val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))
        val text = payloadJson.optString("text", "")
        
        if (text.isNotEmpty()) {
            onClipboardReceived(text)
        }

        val body = JSONObject().apply {
            put("status", "SYNCED")
            put("timestamp", System.currentTimeMillis())
        }
        writeJsonResponse(output, 200, "OK", body)
    }

    // On success it returns true so handleClient leaves the socket open. From then on the
    // heartbeat task owns the socket and closes it.
    private fun handleEventsStream(output: OutputStream, headers: Map<String, String>, socket: Socket): Boolean {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return false
        }

        // Write HTTP/1.1 with Content-Type: text/event-stream.
        // A heartbeat comment (": heartbeat\n\n") follows every 15 seconds; SSE parsers ignore comments.
        val headerText = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: text/event-stream\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: keep-alive\r\n" +
                "Access-Control-Allow-Origin: *\r\n\r\n"
        // The headers go out before the stream is added to sseClients. Once added, broadcastEvent
        // may write to it at any time, and an event written first would corrupt the response.
        output.write(headerText.toByteArray(Charsets.US_ASCII))
        output.flush()

        // Register output stream as active SSE client
        sseClients.add(output)
        Log.i(TAG, "New SSE client subscribed to KDE Connect event stream (active=${sseClients.size})")

        // Write greeting status event
        val greeting = "event: connected\ndata: {\"status\":\"CONNECTED\"}\n\n"
        // Locked because the stream is already registered and a broadcast could be writing at the
        // same moment.
        synchronized(output) {
            output.write(greeting.toByteArray(Charsets.UTF_8))
            output.flush()
        }

        // Send immediate battery update on connect
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Same calculation as in handlePing: missing or bad values report 100.
        val batteryPct = if (level >= 0 && scale > 0) (level * 100 / scale) else 100
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        
        val batteryData = JSONObject().apply {
            put("percentage", batteryPct)
            put("isCharging", isCharging)
            put("source", "tablet")
        }
        // Unlike broadcastBattery, this first event carries no timestamp.
        val initialBatteryEvent = "event: battery\ndata: $batteryData\n\n"
        synchronized(output) {
            output.write(initialBatteryEvent.toByteArray(Charsets.UTF_8))
            output.flush()
        }

        // Start heartbeat loop in background
        executor.execute {
            try {
                // A peer that has gone away is noticed only when a heartbeat write fails, so it
                // can stay registered for up to 15 seconds.
                while (isRunning && !socket.isClosed) {
                    // shutdownNow from stop() interrupts this sleep and ends the loop through the
                    // catch.
                    Thread.sleep(15000)
                    synchronized(output) {
                        output.write(": heartbeat\n\n".toByteArray(Charsets.UTF_8))
                        output.flush()
                    }
                }
            } catch (_: Exception) {
                // Disconnect
            } finally {
                // Runs however the loop ends, so the stream leaves the list and the socket closes
                // exactly here.
                sseClients.remove(output)
                try {
                    socket.close()
                } catch (_: Exception) {}
            }
        }
        
        return true
    }

    // Needs no Authorization header; only the PIN in the body decides. On success the sender's id,
    // name and own token are stored, and this device's token is returned for later requests.
    // Missing body fields fall back to empty strings or a fixed default name.
    private fun handlePair(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val payloadBytes = readExactBytes(input, contentLength)
        val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))

        val senderId = payloadJson.optString("senderId", "")
        val senderName = payloadJson.optString("senderName", "MacBook Pro")
        val pairingSecret = payloadJson.optString("pairingSecret", "")
        val clientAuthToken = payloadJson.optString("clientAuthToken", "")

        if (pairingManager.validatePairingPin(pairingSecret)) {
            pairingManager.addPairedDevice(senderId, senderName, clientAuthToken)
            val body = JSONObject().apply {
                put("status", "PAIRED")
                put("receiverId", pairingManager.getReceiverId())
                put("receiverName", pairingManager.getDeviceName())
                put("serverAuthToken", pairingManager.getServerAuthToken())
            }
            writeJsonResponse(output, 200, "OK", body)
        } else {
            val body = JSONObject().apply {
                put("error", "Invalid or expired pairing PIN")
            }
            // A wrong PIN gets 403, and nothing is stored.
            writeJsonResponse(output, 403, "Forbidden", body)
        }
    }

    // getString and getLong throw when transferId, fileName, fileSize or sha256 is missing, so
    // such a request ends in handleClient's catch with no response. Only mimeType and timestamp
    // have defaults.
    private fun handleTransferInit(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized: Device not paired") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val payloadBytes = readExactBytes(input, contentLength)
        val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))

        val request = InitTransferRequest(
            transferId = payloadJson.getString("transferId"),
            fileName = payloadJson.getString("fileName"),
            fileSize = payloadJson.getLong("fileSize"),
            mimeType = payloadJson.optString("mimeType", "application/octet-stream"),
            sha256 = payloadJson.getString("sha256"),
            timestamp = payloadJson.optLong("timestamp", System.currentTimeMillis())
        )

        // Check available disk space (requires fileSize + 50MB buffer)
        val statFs = StatFs(Environment.getDataDirectory().path)
        val availableBytes = statFs.availableBlocksLong * statFs.blockSizeLong
        // The margin is 50 * 1024 * 1024 = 52,428,800 bytes; a 1,073,741,824-byte file therefore
        // needs at least 1,126,170,624 bytes free, otherwise the reply is 507.
        if (availableBytes < request.fileSize + (50 * 1024 * 1024)) {
            val body = JSONObject().apply { put("error", "Insufficient storage space on tablet") }
            writeJsonResponse(output, 507, "Insufficient Storage", body)
            return
        }

        // Resolve target file settings and naming collisions
        val targetLocation = StorageResolver.resolve(request.fileName, request.mimeType)
        // resolvedName is only reported to the client. The upload later passes the original
        // fileName to saveStream, which decides the final name itself.
        val resolvedName = mediaStoreSaver.resolveUniqueFileName(targetLocation, request.fileName)

        // Save pending request awaiting binary stream
        pendingTransfers[request.transferId] = request

        // The client must send this transferId as a query parameter on the upload call.
        val body = JSONObject().apply {
            put("transferId", request.transferId)
            put("status", "READY")
            put("resolvedFileName", resolvedName)
            put("targetFolder", targetLocation.relativePath)
        }
        writeJsonResponse(output, 200, "OK", body)
    }

    // The transferId comes from the query string and is not URL-decoded. A pair such as
    // "transferId=a=b" splits into three parts and counts as missing.
    private fun handleTransferUpload(input: InputStream, output: OutputStream, headers: Map<String, String>, queryString: String) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        // Parse query parameter transferId
        val transferId = queryString.split("&")
            .map { it.split("=") }
            .firstOrNull { it.size == 2 && it[0] == "transferId" }
            ?.get(1)

        // A missing, unknown or already used id gets 400 before any body bytes are read.
        if (transferId == null || !pendingTransfers.containsKey(transferId)) {
            val body = JSONObject().apply { put("error", "Invalid or expired transferId") }
            writeJsonResponse(output, 400, "Bad Request", body)
            return
        }

        // remove() rather than get(), so only one upload can claim a request. If two arrive at
        // once, the one that loses after passing containsKey gets null and the 400 below. Because
        // the entry is gone, a failed upload cannot be retried without a new init.
        val initRequest = pendingTransfers.remove(transferId)
        if (initRequest == null) {
            val body = JSONObject().apply { put("error", "Transfer request expired") }
            writeJsonResponse(output, 400, "Bad Request", body)
            return
        }
        val targetLocation = StorageResolver.resolve(initRequest.fileName, initRequest.mimeType)

        // The length comes from the init request, not from this request's Content-Length header.
        // BoundedInputStream makes saveStream see end-of-stream after exactly fileSize bytes, and
        // anything beyond is left for handleClient's drain.
        val contentLength = initRequest.fileSize
        val boundedStream = BoundedInputStream(input, contentLength)

        // Both timing values live across progress callbacks, so each speed figure covers only the
        // bytes received since the previous callback.
        var lastUpdateMs = System.currentTimeMillis()
        var lastBytes = 0L
        var speedMbps = 0.0

        try {
            val savedRecord = mediaStoreSaver.saveStream(
                transferId = transferId,
                fileName = initRequest.fileName,
                fileSize = contentLength,
                expectedSha256 = initRequest.sha256,
                input = boundedStream,
                onProgress = { bytesReceived, _ ->
                    // Speed is measured over the bytes received since the previous update
                    val now = System.currentTimeMillis()
                    val elapsedMs = now - lastUpdateMs
                    if (elapsedMs > 0) {
                        // For example, 5,000,000 new bytes in 500 ms gives 5,000,000 * 8 /
                        // 1,000,000 / 0.5 = 80 Mbps, reported below as 80 * 1,000,000 / 8 =
                        // 10,000,000 bytes per second. With zero elapsed time the previous speed
                        // is kept.
                        speedMbps = (bytesReceived - lastBytes) * 8.0 / 1_000_000.0 / (elapsedMs / 1000.0)
                        lastUpdateMs = now
                        lastBytes = bytesReceived
                    }
                    onTransferProgress(
                        ActiveTransferState(
                            transferId = transferId,
                            fileName = initRequest.fileName,
                            totalBytes = contentLength,
                            bytesReceived = bytesReceived,
                            speedBytesPerSec = speedMbps * 1_000_000.0 / 8.0,
                            isTransferring = true,
                            destinationFolder = targetLocation.relativePath
                        )
                    )
                }
            )

            // Called only after saveStream returns normally.
            onTransferComplete(savedRecord)

            val body = JSONObject().apply {
                put("transferId", transferId)
                put("status", "COMPLETED")
                put("fileName", savedRecord.fileName)
                put("folder", savedRecord.folder)
                put("bytesReceived", savedRecord.fileSize)
                put("sha256", savedRecord.sha256)
            }
            writeJsonResponse(output, 200, "OK", body)
        } catch (checksumException: SecurityException) {
            onTransferError(transferId, checksumException.message ?: "Checksum verification failed")
            val body = JSONObject().apply { put("error", checksumException.message) }
            writeJsonResponse(output, 422, "Unprocessable Entity", body)
        } catch (ex: Exception) {
            // Every other failure is answered 500; onTransferError runs before the reply in both
            // failure paths.
            onTransferError(transferId, ex.message ?: "Transfer failed")
            val body = JSONObject().apply { put("error", ex.message) }
            writeJsonResponse(output, 500, "Internal Server Error", body)
        }
    }

    // Revokes the senderId named in the body, which need not be the caller's own. With no body or
    // an empty senderId nothing is revoked, but the reply still says UNPAIRED.
    private fun handleUnpair(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            val body = JSONObject().apply { put("error", "Unauthorized") }
            writeJsonResponse(output, 401, "Unauthorized", body)
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength > 0) {
            val payloadBytes = readExactBytes(input, contentLength)
            val payloadJson = JSONObject(String(payloadBytes, Charsets.UTF_8))
            val senderId = payloadJson.optString("senderId", "")
            if (senderId.isNotEmpty()) {
                pairingManager.revokeDevice(senderId)
            }
        }
        val body = JSONObject().apply { put("status", "UNPAIRED") }
        writeJsonResponse(output, 200, "OK", body)
    }

    // All JSON replies go through writeResponse, so they too close the connection.
    private fun writeJsonResponse(output: OutputStream, statusCode: Int, statusText: String, json: JSONObject) {
        val payload = json.toString().toByteArray(Charsets.UTF_8)
        writeResponse(output, statusCode, statusText, "application/json", payload)
    }

    // Body parsing sits inside the try, so an empty body or a missing "key" or "replyText" is
    // answered 500 instead of dropping the connection. A 400 means the listener service reported
    // that the reply could not be sent.
    private fun handleNotificationReply(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Unauthorized"}""".toByteArray())
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val bodyString = if (contentLength > 0) {
            String(readExactBytes(input, contentLength), Charsets.UTF_8)
        } else ""

        try {
            val json = JSONObject(bodyString)
            val key = json.getString("key")
            val replyText = json.getString("replyText")

            val success = ValnoRenNotificationListenerService.sendReply(context, key, replyText)
            if (success) {
                writeResponse(output, 200, "OK", "application/json", """{"status":"SUCCESS"}""".toByteArray())
            } else {
                writeResponse(output, 400, "Bad Request", "application/json", """{"error":"Failed to dispatch reply"}""".toByteArray())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling notification reply: ${e.message}")
            writeResponse(output, 500, "Internal Server Error", "application/json", """{"error":"${e.message}"}""".toByteArray())
        }
    }

    // Tries three sources in turn: the latest frame from a running webcam stream, a one-off
    // capture, and, if that returns null, a second capture after bringing MainActivity to the
    // front.
    private fun handleCameraSnapshot(output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Unauthorized"}""".toByteArray())
            return
        }

        try {
            // 1. If webcam active stream is running, reuse its latest frame for instant response!
            if (WebcamManager.isStreaming.value) {
                // Reusing a stream frame avoids opening the camera a second time while streaming.
                val latestFrame = WebcamManager.getLatestFrame()
                if (latestFrame != null && latestFrame.isNotEmpty()) {
                    writeResponse(output, 200, "OK", "image/jpeg", latestFrame)
                    return
                }
            }

            // 2. Otherwise take a one-time snapshot
            val snapshotBytes = runBlocking { CameraHelper.captureSnapshot(context) }
            
            // 3. Fallback: if the snapshot fails, bring MainActivity to the front and retry
            if (snapshotBytes == null) {
                // runBlocking holds this handler thread until the capture finishes.
                try {
                    val intent = Intent(context, MainActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    }
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP reuses the activity if it is already on
                    // top.
                    context.startActivity(intent)
                    
                    // Give the activity a brief warm-up, then retry the snapshot
                    Thread.sleep(800)
                    // If the retry also fails, or throws, control falls through with snapshotBytes
                    // still null and the reply is 503.
                    val retrySnapshotBytes = runBlocking { CameraHelper.captureSnapshot(context) }
                    if (retrySnapshotBytes != null && retrySnapshotBytes.isNotEmpty()) {
                        writeResponse(output, 200, "OK", "image/jpeg", retrySnapshotBytes)
                        return
                    }
                } catch (ex: Exception) {
                }
            }

            // Reached with bytes only when the first capture succeeded.
            if (snapshotBytes != null && snapshotBytes.isNotEmpty()) {
                writeResponse(output, 200, "OK", "image/jpeg", snapshotBytes)
            } else {
                writeResponse(output, 503, "Service Unavailable", "application/json", 
                    """{"error":"Camera unavailable or permission denied"}""".toByteArray())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Camera snapshot error: ${e.message}")
            writeResponse(output, 500, "Internal Server Error", "application/json", """{"error":"${e.message}"}""".toByteArray())
        }
    }

    // Lists up to 100 entries of a folder under external storage. A folder outside the root, or
    // one that is missing or not a directory, still gets 200 with an empty list and the requested
    // folder echoed back.
    private fun handleFilesList(output: OutputStream, headers: Map<String, String>, queryString: String) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Unauthorized"}""".toByteArray())
            return
        }

        // Parse query parameter 'folder' (relative to external storage root)
        var targetPath = ""
        queryString.split("&").forEach { param ->
            if (param.startsWith("folder=")) {
                // 7 is the length of "folder="; when the parameter repeats, the last one wins.
                targetPath = URLDecoder.decode(param.substring(7), "UTF-8")
            }
        }

        val externalRoot = Environment.getExternalStorageDirectory()
        val currentDir = if (targetPath.isNotEmpty()) {
            File(externalRoot, targetPath)
        } else {
            externalRoot
        }

        // Only folders inside the external storage root may be listed
        val rootPath = externalRoot.canonicalPath
        val currentPath = currentDir.canonicalPath
        // For example, folder "../.." resolves above the root and lists nothing. The separator
        // check stops a sibling such as "<root>abc" from passing as inside "<root>".
        val insideRoot = currentPath == rootPath || currentPath.startsWith(rootPath + File.separator)

        val filesArray = JSONArray()
        if (insideRoot && currentDir.exists() && currentDir.isDirectory) {
            val children = currentDir.listFiles()
            if (children != null) {
                // Directories sort before files, then by lowercased name, and the 100-entry cut
                // comes after sorting, so the same entries are chosen each time.
                children.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                    .take(100) // Limit to 100 entries
                    .forEach { child ->
                        val item = JSONObject().apply {
                            put("name", child.name)
                            // Relative path from root
                            put("path", child.absolutePath.removePrefix(externalRoot.absolutePath).trimStart('/'))
                            put("isDirectory", child.isDirectory)
                            put("size", if (child.isDirectory) 0L else child.length())
                            put("lastModified", child.lastModified())
                            if (!child.isDirectory) {
                                val ext = child.extension.lowercase()
                                // Unknown extensions are reported as application/octet-stream.
                                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
                                put("mimeType", mime)
                            }
                        }
                        filesArray.put(item)
                    }
            }
        }

        val response = JSONObject().apply {
            put("currentFolder", targetPath)
            put("files", filesArray)
        }
        writeJsonResponse(output, 200, "OK", response)
    }

    // Streams one file under external storage. The root itself, directories, missing files and
    // anything resolving outside the root all get the same 404.
    private fun handleFileDownload(output: OutputStream, headers: Map<String, String>, queryString: String) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Unauthorized"}""".toByteArray())
            return
        }

        var targetPath = ""
        queryString.split("&").forEach { param ->
            if (param.startsWith("path=")) {
                // 5 is the length of "path="; when the parameter repeats, the last one wins.
                targetPath = URLDecoder.decode(param.substring(5), "UTF-8")
            }
        }

        val externalRoot = Environment.getExternalStorageDirectory()
        val targetFile = File(externalRoot, targetPath)

        // Only files inside the external storage root may be downloaded
        val rootPath = externalRoot.canonicalPath
        // Requiring the trailing separator rejects the root itself and sibling paths that only
        // share a prefix.
        val insideRoot = targetFile.canonicalPath.startsWith(rootPath + File.separator)

        if (!insideRoot || !targetFile.exists() || targetFile.isDirectory) {
            writeResponse(output, 404, "Not Found", "application/json", """{"error":"File not found"}""".toByteArray())
            return
        }

        // Determine MIME type
        val ext = targetFile.extension.lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"

        // The header is written by hand instead of through writeResponse so the body can be
        // streamed instead of loaded into memory. Content-Length comes from length() before
        // reading starts.
        val headerText = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: $mime\r\n" +
                "Content-Length: ${targetFile.length()}\r\n" +
                "Content-Disposition: attachment; filename=\"${targetFile.name}\"\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n\r\n"
        output.write(headerText.toByteArray(Charsets.US_ASCII))

        // Stream file bytes
        targetFile.inputStream().use { fis ->
            val buffer = ByteArray(65536)
            var read: Int
            // Copies in 64 KiB chunks until the file's stream returns -1.
            while (fis.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
            }
        }
        output.flush()
    }

    // Opens the system wireless settings screen; it does not change the hotspot state itself.
    private fun handleHotspotToggle(output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Unauthorized"}""".toByteArray())
            return
        }

        try {
            // Open the wireless settings screen
            val intent = Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // FLAG_ACTIVITY_NEW_TASK above is required because this context is not an activity.
            context.startActivity(intent)

            val body = JSONObject().apply {
                put("status", "SUCCESS")
                put("message", "Opened Hotspot & Tethering Settings on tablet")
            }
            writeJsonResponse(output, 200, "OK", body)
        } catch (e: Exception) {
            writeResponse(output, 500, "Error", "application/json", """{"error":"${e.message}"}""".toByteArray())
        }
    }

    // Needs no authentication and returns fixed values, not the device's real hotspot state.
    private fun handleHotspotStatus(output: OutputStream, headers: Map<String, String>) {
        // Return static hotspot details
        val body = JSONObject().apply {
            put("hotspotName", "ValnoRen-Hotspot")
            put("frequency", "5GHz")
            put("supportsInstantHotspot", true)
        }
        writeJsonResponse(output, 200, "OK", body)
    }

    // Plays the default notification sound once. When getRingtone returns null, nothing plays but
    // the reply still says PLAYING.
    private fun handleAudioPlay(output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Unauthorized"}""".toByteArray())
            return
        }

        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val ringtone = RingtoneManager.getRingtone(context, uri)
            ringtone?.play()
            
            val body = JSONObject().apply { put("status", "PLAYING") }
            writeJsonResponse(output, 200, "OK", body)
        } catch (e: Exception) {
            writeResponse(output, 500, "Error", "application/json", """{"error":"${e.message}"}""".toByteArray())
        }
    }

    // Accepts a valid Authorization header first, then a token in the first "token=" or "auth="
    // query parameter. That token is not URL-decoded. It is checked both as given and with a
    // "Bearer " prefix, because isAuthorized normally receives the whole header value, and query
    // strings let clients such as an img tag that cannot set headers authenticate.
    private fun isWebcamAuthorized(headers: Map<String, String>, queryString: String): Boolean {
        val authHeader = headers["authorization"]
        if (!authHeader.isNullOrEmpty() && pairingManager.isAuthorized(authHeader)) {
            return true
        }

        // Also support token as query parameter (?token=... or ?auth=...)
        val urlToken = queryString.split("&").firstOrNull { it.startsWith("token=") || it.startsWith("auth=") }
            ?.substringAfter("=")

        if (!urlToken.isNullOrEmpty() && (pairingManager.isAuthorized(urlToken) || pairingManager.isAuthorized("Bearer $urlToken"))) {
            return true
        }

        // Without valid credentials, access is only open while no device is paired
        return pairingManager.getPairedDevices().isEmpty()
    }

    // Sends an MJPEG multipart stream and holds this handler thread for as long as the client
    // stays connected. It returns only after closing the socket itself.
    private fun handleWebcamStream(output: OutputStream, headers: Map<String, String>, queryString: String, socket: Socket): Boolean {
        if (!isWebcamAuthorized(headers, queryString)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Not paired"}""".toByteArray())
            return false
        }

        // Auto-start streaming if not active
        if (!WebcamManager.isStreaming.value) {
            // Streaming is started here but not stopped when this client leaves.
            WebcamManager.startStreaming(context)
        }

        // Write HTTP/1.1 header for MJPEG stream
        val header = "HTTP/1.1 200 OK\r\n" +
                "Connection: close\r\n" +
                "Server: ValnoRen/1.0\r\n" +
                "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                "Pragma: no-cache\r\n" +
                "Content-Type: multipart/x-mixed-replace; boundary=--beamdropframe\r\n" +
                "Access-Control-Allow-Origin: *\r\n\r\n"
        // Nothing follows this header except frames, so it is flushed at once for the client to
        // start rendering.
        output.write(header.toByteArray(Charsets.US_ASCII))
        output.flush()

        // Bounded frame queue between the camera and the socket writer (max 5 frames)
        val queue = LinkedBlockingQueue<ByteArray>(5)
        // Offers never block the camera side. When the 5-frame queue is full, the oldest frame is
        // dropped and the new one queued, so a slow client sees recent frames instead of a growing
        // backlog.
        val listener: (ByteArray) -> Unit = { frame ->
            if (!queue.offer(frame)) {
                try {
                    queue.poll()
                    queue.offer(frame)
                } catch (e: Exception) {}
            }
        }
        WebcamManager.addFrameListener(listener)

        try {
            // isClosed and isConnected do not notice when the peer disconnects. In practice the
            // loop ends when a write throws, and the 500 ms poll timeout only lets it recheck
            // these flags when no frames arrive.
            while (!socket.isClosed && socket.isConnected) {
                val frame = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                
                val boundary = "--beamdropframe\r\n" +
                        "Content-Type: image/jpeg\r\n" +
                        "Content-Length: ${frame.size}\r\n\r\n"
                // Each part has its own Content-Type and Content-Length, and the CRLF after the
                // JPEG separates it from the next part's boundary.
                output.write(boundary.toByteArray(Charsets.US_ASCII))
                output.write(frame)
                output.write("\r\n".toByteArray(Charsets.US_ASCII))
                output.flush()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Webcam stream ended: ${e.message}")
        } finally {
            // Removing the listener stops frames from going to a queue nobody reads.
            WebcamManager.removeFrameListener(listener)
            try { socket.close() } catch (_: Exception) {}
        }
        return true
    }

    // Returns a single JPEG, starting the webcam stream if needed so the first request can still
    // get a frame.
    private fun handleWebcamFrame(output: OutputStream, headers: Map<String, String>, queryString: String) {
        if (!isWebcamAuthorized(headers, queryString)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Not paired"}""".toByteArray())
            return
        }

        // Auto-start streaming if not active
        if (!WebcamManager.isStreaming.value) {
            WebcamManager.startStreaming(context)
        }

        // Wait up to 1 second for a frame if not ready yet
        var frame = WebcamManager.getLatestFrame()
        var waited = 0
        // Tries at most 10 times, 100 ms apart, so a cold start waits about 1 second before
        // returning 503.
        while (frame == null && waited < 10) {
            try { Thread.sleep(100) } catch (_: Exception) {}
            frame = WebcamManager.getLatestFrame()
            waited++
        }

        if (frame != null) {
            val headerText = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: image/jpeg\r\n" +
                    "Content-Length: ${frame.size}\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                    "Connection: close\r\n\r\n"
            output.write(headerText.toByteArray(Charsets.US_ASCII))
            output.write(frame)
            output.flush()
        } else {
            writeResponse(output, 503, "Service Unavailable", "application/json", """{"error":"No frame available yet"}""".toByteArray())
        }
    }

    // Uses only the Authorization header, with no query token. Requests are refused only when the
    // header fails and at least one device is paired, the same rule isWebcamAuthorized applies. An
    // empty body or unknown action changes nothing and just returns the current state.
    private fun handleWebcamControl(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader) && pairingManager.getPairedDevices().isNotEmpty()) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Not paired"}""".toByteArray())
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val bodyBytes = if (contentLength > 0) {
            readExactBytes(input, contentLength)
        } else ByteArray(0)

        val bodyStr = String(bodyBytes, Charsets.UTF_8)
        val jsonObj = if (bodyStr.isNotEmpty()) JSONObject(bodyStr) else JSONObject()
        val action = jsonObj.optString("action", "status")

        when (action) {
            "start" -> WebcamManager.startStreaming(context)
            "stop" -> WebcamManager.stopStreaming()
            "toggle_camera" -> WebcamManager.toggleCamera(context)
            "toggle_torch" -> WebcamManager.toggleTorch(context)
            else -> { /* query status only */ }
        }

        val response = JSONObject().apply {
            put("streaming", WebcamManager.isStreaming.value)
            put("isBackCamera", WebcamManager.isBackCamera.value)
            put("isTorchOn", WebcamManager.isTorchOn.value)
            // fps is truncated to an integer.
            put("fps", WebcamManager.fps.value.toInt())
        }
        writeResponse(output, 200, "OK", "application/json", response.toString().toByteArray(Charsets.UTF_8))
    }

    // Can send a message before declining the call; decline is attempted even without a key.
    private fun handlePhoneDeclineCall(input: InputStream, output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Not paired"}""".toByteArray())
            return
        }

        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val bodyBytes = if (contentLength > 0) {
            readExactBytes(input, contentLength)
        } else ByteArray(0)

        val bodyStr = String(bodyBytes, Charsets.UTF_8)
        val jsonObj = if (bodyStr.isNotEmpty()) JSONObject(bodyStr) else JSONObject()
        // optString returns "" for a missing field, and takeIf turns that into null.
        val key = jsonObj.optString("key").takeIf { it.isNotEmpty() }
        val message = jsonObj.optString("message").takeIf { it.isNotEmpty() }
        val phoneNumber = jsonObj.optString("phoneNumber").takeIf { it.isNotEmpty() }

        // Try to send quick reply via notification action or SMS first
        if (!message.isNullOrEmpty() && key != null) {
            // Runs only when both a message and a notification key are given; phoneNumber may be
            // null.
            ValnoRenNotificationListenerService.sendQuickReplyOrSms(
                context, key, phoneNumber, message
            )
        }

        // Now decline/hang-up the incoming call
        val declined = ValnoRenNotificationListenerService.declineCall(context, key)

        // success is always true. messageSent only says whether a message was supplied, not
        // whether it was delivered; declined is the listener service's result.
        val response = JSONObject().apply {
            put("success", true)
            put("declined", declined)
            put("messageSent", !message.isNullOrEmpty())
        }
        writeResponse(output, 200, "OK", "application/json", response.toString().toByteArray(Charsets.UTF_8))
    }

    // success reports what muteRinger returned; the status code is 200 either way.
    private fun handlePhoneMute(output: OutputStream, headers: Map<String, String>) {
        val authHeader = headers["authorization"]
        if (!pairingManager.isAuthorized(authHeader)) {
            writeResponse(output, 401, "Unauthorized", "application/json", """{"error":"Not paired"}""".toByteArray())
            return
        }

        val muted = ValnoRenNotificationListenerService.muteRinger(context)
        val response = JSONObject().apply {
            put("success", muted)
        }
        writeResponse(output, 200, "OK", "application/json", response.toString().toByteArray(Charsets.UTF_8))
    }

    // Writes a complete response with an exact Content-Length and Connection: close, matching
    // handleClient closing the socket afterwards. Headers are encoded as US-ASCII, so status text
    // and content types must stay ASCII.
    private fun writeResponse(output: OutputStream, statusCode: Int, statusText: String, contentType: String, body: ByteArray) {
        val headerStr = "HTTP/1.1 $statusCode $statusText\r\n" +
                "Content-Type: $contentType\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n\r\n"
        output.write(headerStr.toByteArray(Charsets.US_ASCII))
        output.write(body)
        output.flush()
    }

    // Reads one byte at a time directly from the socket, with no buffering, so it never consumes
    // body bytes after the header block, which the handlers then read from the same stream. Every
    // CR byte is dropped, not only one before LF. EOF after some bytes returns them as a line; EOF
    // with none returns null.
    private fun readLine(input: InputStream): String? {
        val baos = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) {
                return if (baos.size() == 0) null else baos.toString(Charsets.UTF_8.name())
            }
            if (b == '\n'.code) {
                return baos.toString(Charsets.UTF_8.name())
            }
            if (b != '\r'.code) {
                baos.write(b)
            }
        }
    }

    // A count of 0 or less returns an empty array. If the peer sends fewer bytes than declared
    // before closing, the shorter array is returned without an error.
    private fun readExactBytes(input: InputStream, count: Int): ByteArray {
        // The buffer grows with the bytes that arrive, not with the length a header declares
        return BoundedInputStream(input, count.toLong()).readBytes()
    }

    /**
     * Safe InputStream wrapper that limits reading to a max amount of bytes.
     */
    private class BoundedInputStream(
        inner: InputStream,
        private var maxBytes: Long
    ) : FilterInputStream(inner) {
        /**
         * Once the budget reaches 0 it returns -1 without touching the inner stream, so later
         * bytes stay unread on the socket.
         */
        override fun read(): Int {
            if (maxBytes <= 0) return -1
            val b = super.read()
            if (b != -1) maxBytes--
            return b
        }

        /**
         * Clamps each read to the remaining budget; for example, with 10 bytes left and a
         * 65,536-byte buffer, at most 10 are requested. The budget drops by the count actually
         * read, so short reads are handled.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (maxBytes <= 0) return -1
            val toRead = Math.min(len.toLong(), maxBytes).toInt()
            val read = super.read(b, off, toRead)
            if (read > 0) maxBytes -= read
            return read
        }
    }

    // The TAG constant is the log tag for every message from this server.
    companion object {
        private const val TAG = "ValnoRenServer"
    }
}
