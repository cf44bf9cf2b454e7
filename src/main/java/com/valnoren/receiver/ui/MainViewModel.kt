/*
 * Starts and binds the receiver foreground service, then copies each of its state flows into this
 * view model's own flows so the UI can observe stable properties. UI actions go through the
 * nullable bound service and are dropped while it is unbound. Mac-side actions (file sends, photo
 * backup, sketches, unlock, scripts, ADB) first find the Mac's address with FileSenderManager,
 * using the tablet's current IP, and then call the Mac directly. The PIN and paired devices come
 * from PairingManager. Outgoing-transfer and webcam state is exposed straight from shared
 * singletons rather than copied. init loads paired devices and binds; onCleared unbinds.
 */
package com.valnoren.receiver.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ai.GeminiApiService
import com.valnoren.receiver.model.ActiveTransferState
import com.valnoren.receiver.model.BatteryInfo
import com.valnoren.receiver.model.MediaActionPayload
import com.valnoren.receiver.model.PairedDevice
import com.valnoren.receiver.model.RemoteInputPayload
import com.valnoren.receiver.model.TransferRecord
import com.valnoren.receiver.security.PairingManager
import com.valnoren.receiver.service.FileReceiverForegroundService
import com.valnoren.receiver.service.FileSenderManager
import com.valnoren.receiver.service.OutgoingTransferState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Uses the Application context to start and bind the service, so the binding is tied to this view
 * model's lifetime and not to an Activity.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until onServiceConnected runs and again after a disconnect. Every forwarding method
     * uses a safe call, so calls made while unbound do nothing and are not queued.
     */
    private var service: FileReceiverForegroundService? = null
    private val pairingManager = PairingManager(application)

    private val _isServiceBound = MutableStateFlow(false)
    val isServiceBound: StateFlow<Boolean> = _isServiceBound.asStateFlow()

    /**
     * Internal so code in the same module can write it. In this class it is only fed by the
     * service collector.
     */
    internal val _isServerRunning = MutableStateFlow(false)
    val isServerRunning: StateFlow<Boolean> = _isServerRunning.asStateFlow()

    internal val _serverIp = MutableStateFlow("127.0.0.1")
    val serverIp: StateFlow<String> = _serverIp.asStateFlow()

    internal val _activeTransfer = MutableStateFlow<ActiveTransferState?>(null)
    val activeTransfer: StateFlow<ActiveTransferState?> = _activeTransfer.asStateFlow()

    internal val _transferHistory = MutableStateFlow<List<TransferRecord>>(emptyList())
    val transferHistory: StateFlow<List<TransferRecord>> = _transferHistory.asStateFlow()

    private val _pairedDevices = MutableStateFlow<List<PairedDevice>>(emptyList())
    val pairedDevices: StateFlow<List<PairedDevice>> = _pairedDevices.asStateFlow()

    /**
     * Read once at construction. Later renames in PairingManager are not reflected here.
     */
    val deviceName: String = pairingManager.getDeviceName()
    
    /**
     * Seeded from storage once. After that it changes only through refreshPin.
     */
    private val _activePin = MutableStateFlow(pairingManager.getActivePin())
    val activePin: StateFlow<String> = _activePin.asStateFlow()

    internal val _lastClipboard = MutableStateFlow<String?>(null)
    val lastClipboard: StateFlow<String?> = _lastClipboard.asStateFlow()

    internal val _tabletBattery = MutableStateFlow<BatteryInfo?>(null)
    val tabletBattery: StateFlow<BatteryInfo?> = _tabletBattery.asStateFlow()

    internal val _macBattery = MutableStateFlow<BatteryInfo?>(null)
    val macBattery: StateFlow<BatteryInfo?> = _macBattery.asStateFlow()

    internal val _isRinging = MutableStateFlow(false)
    val isRinging: StateFlow<Boolean> = _isRinging.asStateFlow()

    // AI Solver states
    private val geminiApiService = GeminiApiService(application)
    /**
     * Read once at construction. saveGeminiApiKey updates it with the trimmed key.
     */
    private val _geminiApiKey = MutableStateFlow(geminiApiService.getApiKey())
    val geminiApiKey: StateFlow<String> = _geminiApiKey.asStateFlow()

    internal val _currentAiQuestion = MutableStateFlow<AiQuestionItem?>(null)
    val currentAiQuestion: StateFlow<AiQuestionItem?> = _currentAiQuestion.asStateFlow()

    internal val _aiQuestionHistory = MutableStateFlow<List<AiQuestionItem>>(emptyList())
    val aiQuestionHistory: StateFlow<List<AiQuestionItem>> = _aiQuestionHistory.asStateFlow()

    internal val _isAiSolving = MutableStateFlow(false)
    val isAiSolving: StateFlow<Boolean> = _isAiSolving.asStateFlow()

    // Outgoing Tablet-to-Mac transfer states
    val outgoingTransfer: StateFlow<OutgoingTransferState?> = FileSenderManager.outgoingTransfer
    /**
     * Exposed directly from FileSenderManager, so these values update even while the service is
     * unbound.
     */
    val targetMacIp: StateFlow<String?> = FileSenderManager.lastKnownMacIp

    /**
     * Written only by sendFilesToMac (on a failed lookup) and backupCameraPhotos. A successful
     * file send leaves it unchanged.
     */
    private val _backupStatus = MutableStateFlow<String?>(null)
    val backupStatus: StateFlow<String?> = _backupStatus.asStateFlow()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the binder is the service's in-process LocalBinder; any other
            // binder type throws here.
            val localBinder = binder as FileReceiverForegroundService.LocalBinder
            val connectedService = localBinder.getService()
            service = connectedService
            _isServiceBound.value = true

            // Observe states
            viewModelScope.launch {
                connectedService.serverRunning.collect { running ->
                    _isServerRunning.value = running
                    // The IP is refreshed only when the server reports running. When the server
                    // stops, the last known address stays in place.
                    if (running) {
                        _serverIp.value = connectedService.getLocalIpAddress()
                    }
                }
            }

            viewModelScope.launch {
                connectedService.activeTransfer.collect { transfer ->
                    _activeTransfer.value = transfer
                }
            }

            viewModelScope.launch {
                connectedService.transferHistory.collect { history ->
                    _transferHistory.value = history
                }
            }

            viewModelScope.launch {
                connectedService.lastClipboard.collect { clip ->
                    _lastClipboard.value = clip
                }
            }

            viewModelScope.launch {
                connectedService.tabletBattery.collect { battery ->
                    _tabletBattery.value = battery
                }
            }

            viewModelScope.launch {
                connectedService.macBattery.collect { battery ->
                    _macBattery.value = battery
                }
            }

            viewModelScope.launch {
                connectedService.isRinging.collect { ringing ->
                    _isRinging.value = ringing
                }
            }

            viewModelScope.launch {
                connectedService.aiQuestionHistory.collect { history ->
                    _aiQuestionHistory.value = history
                }
            }

            viewModelScope.launch {
                connectedService.currentAiQuestion.collect { current ->
                    _currentAiQuestion.value = current
                }
            }

            viewModelScope.launch {
                connectedService.isAiSolving.collect { solving ->
                    _isAiSolving.value = solving
                }
            }
        }

        // Called when the service connection is lost. Only the bound flag and the reference are
        // reset; the copied flows keep their last values.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            _isServiceBound.value = false
        }
    }

    /**
     * Paired devices are read synchronously before binding, so that list is filled even if the
     * service never connects.
     */
    init {
        loadPairedDevices()
        bindService()
    }

    /**
     * Starts the service before binding so it stays alive after unbind. The platform requires a
     * service started this way to call startForeground promptly. BIND_AUTO_CREATE creates the
     * service if it is not yet running.
     */
    fun bindService() {
        val context = getApplication<Application>()
        val intent = Intent(context, FileReceiverForegroundService::class.java)
        context.startForegroundService(intent)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Only starts the service. The connection made in init picks up the running instance, so no
     * second bind is needed.
     */
    fun startReceiver() {
        val context = getApplication<Application>()
        val intent = Intent(context, FileReceiverForegroundService::class.java)
        context.startForegroundService(intent)
    }

    fun stopReceiver() {
        // The server-running collector later publishes false and keeps the last IP.
        service?.stopServer()
    }

    fun syncClipboardNow() {
        service?.syncCurrentClipboardToMac()
    }

    // Remote Input & Trackpad Actions
    fun sendTrackpadMove(dx: Float, dy: Float) {
        // The type string tells the receiver which payload fields apply. Here only dx and dy are
        // set; the other remote-input methods fill their own fields.
        service?.sendRemoteInput(RemoteInputPayload(type = "move", dx = dx, dy = dy))
    }

    fun sendTrackpadClick(button: String = "left") {
        service?.sendRemoteInput(RemoteInputPayload(type = "click", button = button))
    }

    fun sendTrackpadScroll(dy: Float) {
        service?.sendRemoteInput(RemoteInputPayload(type = "scroll", dy = dy))
    }

    fun sendKey(key: String) {
        service?.sendRemoteInput(RemoteInputPayload(type = "key", key = key))
    }

    fun sendTypedText(text: String) {
        service?.sendRemoteInput(RemoteInputPayload(type = "text", text = text))
    }

    fun sendMediaAction(action: String, volume: Float? = null) {
        // volume stays null for actions that carry no level.
        service?.sendMediaAction(MediaActionPayload(action = action, volume = volume))
    }

    fun sendRemoteCommand(commandId: String) {
        service?.sendRemoteCommand(commandId)
    }

    fun sendRingMac() {
        service?.sendRingMac()
    }

    fun stopTabletRinging() {
        service?.stopTabletRinging()
    }

    fun openUrlOnMac(url: String) {
        service?.openUrlOnMac(url)
    }

    fun refreshPin() {
        // PairingManager returns the new PIN, which is published so the pairing screen updates.
        _activePin.value = pairingManager.refreshPin()
    }

    fun getQrCodePayload(): String {
        // Combines the current server IP with the service's fixed port. If the server has not
        // started yet, the payload contains 127.0.0.1.
        return pairingManager.getQrCodePayload(_serverIp.value, FileReceiverForegroundService.SERVER_PORT)
    }

    fun loadPairedDevices() {
        _pairedDevices.value = pairingManager.getPairedDevices()
    }

    fun revokeDevice(deviceId: String) {
        pairingManager.revokeDevice(deviceId)
        // Reloads from storage so the list reflects the revocation instead of being edited in
        // memory.
        loadPairedDevices()
    }

    fun openFile(record: TransferRecord) {
        // Records with no stored URI return silently and open nothing.
        val recordUri = record.uri ?: return
        try {
            val uri = android.net.Uri.parse(recordUri)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, record.mimeType)
                // NEW_TASK is needed because the start comes from the Application context, not an
                // Activity. The read grant lets the viewer open a content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            getApplication<Application>().startActivity(intent)
        } catch (_: Exception) {
            android.widget.Toast.makeText(getApplication(), "No app can open ${record.fileName}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    fun sendFilesToMac(uris: List<android.net.Uri>) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            // Suspends while looking up the Mac from the tablet's IP. Null or empty means no Mac
            // was found, which is reported through backupStatus.
            val targetIp = FileSenderManager.resolveTargetMac(context, _serverIp.value)
            if (targetIp.isNullOrEmpty()) {
                _backupStatus.value = "Error: Mac receiver not detected on subnet"
                return@launch
            }
            FileSenderManager.sendMultipleUrisToMac(context, uris, targetIp)
        }
    }

    fun backupCameraPhotos() {
        viewModelScope.launch {
            val context = getApplication<Application>()
            // Set before the lookup so the UI shows progress while the Mac is being located.
            _backupStatus.value = "Backing up photos to Mac..."
            val targetIp = FileSenderManager.resolveTargetMac(context, _serverIp.value)
            if (targetIp.isNullOrEmpty()) {
                _backupStatus.value = "Error: Mac receiver not found on subnet"
                return@launch
            }
            val count = FileSenderManager.backupRecentCameraPhotos(context, targetIp)
            // The count is reported as it is returned, including zero.
            _backupStatus.value = "Successfully synced $count photos to Mac!"
        }
    }

    fun setTargetMacIp(ip: String) {
        FileSenderManager.setLastKnownMacIp(getApplication(), ip)
    }

    /**
     * viewModelScope runs on the main dispatcher, so callback is invoked on the main thread. It is
     * called with false when no Mac is found.
     */
    fun sendSketchBytesToMac(bytes: ByteArray, targetFolder: String, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val targetIp = FileSenderManager.resolveTargetMac(context, _serverIp.value)
            if (targetIp.isNullOrEmpty()) {
                callback(false)
                return@launch
            }
            // The file name comes from the current time in milliseconds, so sketches saved in
            // different milliseconds get different names.
            val sketchName = "Sketch_${System.currentTimeMillis()}.png"
            val success = FileSenderManager.sendBytesToMac(bytes, sketchName, targetIp, targetFolder)
            callback(success)
        }
    }

    fun sendScreenTouch(normX: Float, normY: Float, type: String = "click") {
        viewModelScope.launch {
            // Launched so callers do not need to be in a coroutine. The touch is sent
            // asynchronously and nothing is reported back.
            sendScreenTouchCoroutine(normX, normY, type)
        }
    }

    fun unlockMacBiometric(callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val targetIp = FileSenderManager.resolveTargetMac(context, _serverIp.value)
            if (targetIp.isNullOrEmpty()) {
                callback(false)
                return@launch
            }
            // The stored server auth token goes with the unlock request. callback receives the
            // result of requestMacUnlock, or false when no Mac is found.
            val authToken = pairingManager.getServerAuthToken()
            val success = FileSenderManager.requestMacUnlock(targetIp, authToken)
            callback(success)
        }
    }

    fun saveGeminiApiKey(key: String) {
        geminiApiService.saveApiKey(key)
        // saveApiKey receives the raw input, while the flow gets the trimmed form. For example, "
        // abc " is published as "abc".
        _geminiApiKey.value = key.trim()
    }

    fun retryAiSolve(item: AiQuestionItem) {
        service?.retryAiSolve(item)
    }

    fun askAiFollowUp(item: AiQuestionItem, followUp: String) {
        service?.askAiFollowUp(item, followUp)
    }

    fun selectAiQuestion(item: AiQuestionItem) {
        service?.selectAiQuestion(item)
    }

    fun deleteAiQuestion(item: AiQuestionItem) {
        service?.deleteAiQuestion(item)
    }

    fun sendClipboardTextToMac(text: String) {
        service?.syncTextToMac(text)
    }

    /**
     * One script entry parsed from the Mac's script list. id is what runMacScript sends back to
     * run it.
     */
    data class MacScriptItem(
        val id: String,
        val name: String,
        val command: String,
        val icon: String
    )

    private val _macScripts = MutableStateFlow<List<MacScriptItem>>(emptyList())
    val macScripts: StateFlow<List<MacScriptItem>> = _macScripts.asStateFlow()

    private val _scriptOutput = MutableStateFlow<String>("")
    val scriptOutput: StateFlow<String> = _scriptOutput.asStateFlow()

    private val _isRunningScript = MutableStateFlow(false)
    val isRunningScript: StateFlow<Boolean> = _isRunningScript.asStateFlow()

    private val _adbStatus = MutableStateFlow<String>("")
    val adbStatus: StateFlow<String> = _adbStatus.asStateFlow()

    private val _isAdbConnecting = MutableStateFlow(false)
    val isAdbConnecting: StateFlow<Boolean> = _isAdbConnecting.asStateFlow()

    // Webcam state
    val isWebcamStreaming: StateFlow<Boolean> = com.valnoren.receiver.camera.WebcamManager.isStreaming
    val isWebcamBackCamera: StateFlow<Boolean> = com.valnoren.receiver.camera.WebcamManager.isBackCamera
    val isWebcamTorchOn: StateFlow<Boolean> = com.valnoren.receiver.camera.WebcamManager.isTorchOn
    val webcamFps: StateFlow<Int> = com.valnoren.receiver.camera.WebcamManager.fps

    fun fetchMacScripts() {
        // Runs on IO because the HTTP calls block. If no Mac is found, the coroutine returns early
        // and the current list is kept.
        viewModelScope.launch(Dispatchers.IO) {
            val targetIp = FileSenderManager.resolveTargetMac(getApplication(), _serverIp.value) ?: return@launch
            try {
                val apiUrl = java.net.URL("http://$targetIp:${FileSenderManager.MAC_RECEIVER_PORT}/api/v1/scripts/list")
                val conn = apiUrl.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // Any status other than 200 leaves the previous list unchanged.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val array = org.json.JSONArray(text)
                    val list = mutableListOf<MacScriptItem>()
                    for (i in 0 until array.length()) {
                        // getString throws if id, name or command is missing. The whole fetch then
                        // fails into the catch and no partial list is published.
                        val obj = array.getJSONObject(i)
                        list.add(
                            MacScriptItem(
                                id = obj.getString("id"),
                                name = obj.getString("name"),
                                command = obj.getString("command"),
                                icon = obj.optString("icon", "⚡")
                            )
                        )
                    }
                    _macScripts.value = list
                }
                conn.disconnect()
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Failed to fetch scripts: ${e.message}")
            }
        }
    }

    fun runMacScript(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val targetIp = FileSenderManager.resolveTargetMac(getApplication(), _serverIp.value) ?: return@launch
            // The running flag and message are set only after the Mac is found, so a failed lookup
            // shows no progress at all.
            _isRunningScript.value = true
            _scriptOutput.value = "Executing script on Mac ($targetIp)..."
            try {
                val apiUrl = java.net.URL("http://$targetIp:${FileSenderManager.MAC_RECEIVER_PORT}/api/v1/scripts/run")
                val conn = apiUrl.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                // The read timeout is longer than for the other calls because the Mac answers only
                // after the script has finished.
                conn.readTimeout = 30000
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    put("id", id)
                }.toString()
                conn.outputStream.write(payload.toByteArray(Charsets.UTF_8))
                
                // Non-2xx replies are read from errorStream, which can be null. A null stream
                // gives an empty body.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                
                // An empty body becomes an empty object so the defaults apply. For example,
                // {"output":"hi","exitCode":0} shows "Exit Code: 0" then "hi". An empty 404 reply
                // shows "Exit Code: 404" with no output. A non-JSON body throws and shows an
                // execution error.
                val json = if (text.isNotEmpty()) org.json.JSONObject(text) else org.json.JSONObject()
                val out = json.optString("output", text)
                val ex = json.optInt("exitCode", conn.responseCode)
                
                _scriptOutput.value = "Exit Code: $ex\n\n$out"
                conn.disconnect()
            } catch (e: Exception) {
                _scriptOutput.value = "Execution error: ${e.message}"
            } finally {
                // Runs on success and on error, so the running flag is always cleared once a
                // request was attempted.
                _isRunningScript.value = false
            }
        }
    }

    fun createMacScript(name: String, command: String, icon: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val targetIp = FileSenderManager.resolveTargetMac(getApplication(), _serverIp.value) ?: return@launch
            try {
                val apiUrl = java.net.URL("http://$targetIp:${FileSenderManager.MAC_RECEIVER_PORT}/api/v1/scripts/save")
                val conn = apiUrl.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    put("name", name)
                    put("command", command)
                    put("icon", icon)
                }.toString()
                conn.outputStream.write(payload.toByteArray(Charsets.UTF_8))
                // Reading responseCode makes the request actually go out and waits for the reply
                // before disconnecting. The status itself is ignored.
                conn.responseCode // Send
                conn.disconnect()
                
                // Auto refresh list after saving
                fetchMacScripts()
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Failed to save script: ${e.message}")
            }
        }
    }

    fun connectMacAdb(pairingPort: Int? = null, pairingCode: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            val targetIp = FileSenderManager.resolveTargetMac(getApplication(), _serverIp.value) ?: return@launch
            _isAdbConnecting.value = true
            // The message shows the tablet's own IP, because that is the host the Mac's ADB will
            // connect to.
            _adbStatus.value = "Connecting Mac ADB to ${_serverIp.value}..."
            try {
                val apiUrl = java.net.URL("http://$targetIp:${FileSenderManager.MAC_RECEIVER_PORT}/api/v1/adb/connect")
                val conn = apiUrl.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/json")
                val payload = org.json.JSONObject().apply {
                    // The Mac is asked to connect to this tablet on port 5555. Pairing fields are
                    // sent only when pairingPort is non-null and pairingCode is non-empty;
                    // otherwise a plain connect is requested.
                    put("host", _serverIp.value)
                    put("port", 5555)
                    if (pairingPort != null && !pairingCode.isNullOrEmpty()) {
                        put("pairingPort", pairingPort)
                        put("pairingCode", pairingCode)
                    }
                }.toString()
                conn.outputStream.write(payload.toByteArray(Charsets.UTF_8))
                
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                
                val json = if (text.isNotEmpty()) org.json.JSONObject(text) else org.json.JSONObject()
                // Uses the reply's message field, or the raw body when that field is absent or the
                // body is empty.
                _adbStatus.value = json.optString("message", text)
                conn.disconnect()
            } catch (e: Exception) {
                _adbStatus.value = "ADB Connect failed: ${e.message}"
            } finally {
                _isAdbConnecting.value = false
            }
        }
    }

    // --- Webcam Functions ---

    fun startWebcam() {
        // Webcam control is handled entirely by WebcamManager. Its state reaches the UI through
        // the flows declared above.
        com.valnoren.receiver.camera.WebcamManager.startStreaming(getApplication())
    }

    fun stopWebcam() {
        com.valnoren.receiver.camera.WebcamManager.stopStreaming()
    }

    fun toggleWebcamCamera() {
        com.valnoren.receiver.camera.WebcamManager.toggleCamera(getApplication())
    }

    fun toggleWebcamTorch() {
        com.valnoren.receiver.camera.WebcamManager.toggleTorch(getApplication())
    }

    override fun onCleared() {
        super.onCleared()
        try {
            // unbindService throws if this connection was never bound, and that case is ignored.
            // The service was also started with startForegroundService, so it keeps running after
            // the unbind.
            getApplication<Application>().unbindService(serviceConnection)
        } catch (e: Exception) {
            // Ignore failure
        }
    }
}
