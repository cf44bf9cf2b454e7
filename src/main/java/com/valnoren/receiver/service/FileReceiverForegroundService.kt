package com.valnoren.receiver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.valnoren.receiver.MainActivity
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ai.AiSolveResult
import com.valnoren.receiver.ai.GeminiApiService
import com.valnoren.receiver.model.ActiveTransferState
import com.valnoren.receiver.model.BatteryInfo
import com.valnoren.receiver.model.MediaActionPayload
import com.valnoren.receiver.model.RemoteInputPayload
import com.valnoren.receiver.model.TransferRecord
import com.valnoren.receiver.security.PairingManager
import com.valnoren.receiver.server.ValnoRenServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Keeps the tablet's ValnoRenServer running in the foreground and holds the state the UI shows.
 */
class FileReceiverForegroundService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): FileReceiverForegroundService = this@FileReceiverForegroundService
    }

    private val binder = LocalBinder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var pairingManager: PairingManager
    private lateinit var geminiApiService: GeminiApiService
    private var server: ValnoRenServer? = null
    private var ringtone: Ringtone? = null
    private var clipboardSetByMac: String? = null

    private val _serverRunning = MutableStateFlow(false)
    val serverRunning: StateFlow<Boolean> = _serverRunning.asStateFlow()

    private val _serverIp = MutableStateFlow("0.0.0.0")
    val serverIp: StateFlow<String> = _serverIp.asStateFlow()

    private val _activeTransfer = MutableStateFlow<ActiveTransferState?>(null)
    val activeTransfer: StateFlow<ActiveTransferState?> = _activeTransfer.asStateFlow()

    private val _transferHistory = MutableStateFlow<List<TransferRecord>>(emptyList())
    val transferHistory: StateFlow<List<TransferRecord>> = _transferHistory.asStateFlow()

    private val _lastClipboard = MutableStateFlow<String?>(null)
    val lastClipboard: StateFlow<String?> = _lastClipboard.asStateFlow()

    private val _tabletBattery = MutableStateFlow<BatteryInfo?>(null)
    val tabletBattery: StateFlow<BatteryInfo?> = _tabletBattery.asStateFlow()

    private val _macBattery = MutableStateFlow<BatteryInfo?>(null)
    val macBattery: StateFlow<BatteryInfo?> = _macBattery.asStateFlow()

    private val _isRinging = MutableStateFlow(false)
    val isRinging: StateFlow<Boolean> = _isRinging.asStateFlow()

    private val _currentAiQuestion = MutableStateFlow<AiQuestionItem?>(null)
    val currentAiQuestion: StateFlow<AiQuestionItem?> = _currentAiQuestion.asStateFlow()

    private val _aiQuestionHistory = MutableStateFlow<List<AiQuestionItem>>(emptyList())
    val aiQuestionHistory: StateFlow<List<AiQuestionItem>> = _aiQuestionHistory.asStateFlow()

    private val _isAiSolving = MutableStateFlow(false)
    val isAiSolving: StateFlow<Boolean> = _isAiSolving.asStateFlow()

    private val clipboard by lazy { getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    private val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        val text = clipboardText()
        if (!text.isNullOrEmpty() && text != clipboardSetByMac) syncTextToMac(text)
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level < 0 || scale <= 0) return
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val battery = BatteryInfo(
                percentage = level * 100 / scale,
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            )
            _tabletBattery.value = battery
            server?.broadcastBattery(battery.percentage, battery.isCharging)
        }
    }

    override fun onCreate() {
        super.onCreate()
        FileSenderManager.init(this)
        pairingManager = PairingManager(this)
        geminiApiService = GeminiApiService(this)
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        clipboard.addPrimaryClipChangedListener(clipboardListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        startServer()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        stopServer()
        stopTabletRinging()
        unregisterReceiver(batteryReceiver)
        clipboard.removePrimaryClipChangedListener(clipboardListener)
        scope.cancel()
        super.onDestroy()
    }

    private fun startServer() {
        if (server != null) return
        val newServer = ValnoRenServer(
            context = this,
            pairingManager = pairingManager,
            port = SERVER_PORT,
            onTransferProgress = { _activeTransfer.value = it },
            onTransferComplete = { record ->
                _transferHistory.value = listOf(record) + _transferHistory.value
                _activeTransfer.value = null
            },
            onTransferError = { _, _ -> _activeTransfer.value = null },
            onClipboardReceived = { text -> scope.launch { setTabletClipboard(text) } },
            onRingRequested = { scope.launch { startTabletRinging() } },
            onRingStopRequested = { scope.launch { stopTabletRinging() } },
            onOpenUrl = { url ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
            onMacBatteryReceived = { percentage, isCharging -> _macBattery.value = BatteryInfo(percentage, isCharging) },
            onAiSolveRequested = { file, fileName ->
                scope.launch { solveAi(AiQuestionItem(imagePath = file.absolutePath, fileName = fileName)) }
            }
        )
        newServer.start()
        server = newServer
        ValnoRenNotificationListenerService.server = newServer
        _serverIp.value = getLocalIpAddress()
        _serverRunning.value = true
    }

    fun stopServer() {
        server?.stop()
        server = null
        ValnoRenNotificationListenerService.server = null
        _serverRunning.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /** The tablet's Wi-Fi address as Android reports it. */
    @Suppress("DEPRECATION")
    fun getLocalIpAddress(): String {
        val ip = applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.ipAddress ?: 0
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }

    fun syncCurrentClipboardToMac() {
        val text = clipboardText()
        if (!text.isNullOrEmpty()) syncTextToMac(text)
    }

    private fun clipboardText(): String? = clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()

    fun syncTextToMac(text: String) {
        _lastClipboard.value = text
        server?.broadcastClipboard(text)
    }

    fun sendRemoteInput(payload: RemoteInputPayload) {
        server?.broadcastRemoteInput(payload)
    }

    fun sendMediaAction(payload: MediaActionPayload) {
        server?.broadcastMediaAction(payload)
    }

    fun sendRemoteCommand(commandId: String) {
        server?.broadcastRemoteCommand(commandId)
    }

    fun sendRingMac() {
        server?.broadcastRingMac()
    }

    fun openUrlOnMac(url: String) {
        server?.broadcastOpenUrlOnMac(url)
    }

    fun stopTabletRinging() {
        ringtone?.stop()
        ringtone = null
        _isRinging.value = false
    }

    fun retryAiSolve(item: AiQuestionItem) {
        scope.launch { solveAi(item) }
    }

    fun askAiFollowUp(item: AiQuestionItem, followUp: String) {
        scope.launch {
            solveAi(item) {
                val result = geminiApiService.askFollowUp(File(item.imagePath), item.solutionMarkdown.orEmpty(), followUp)
                if (result.success) result.copy(solutionText = "${item.solutionMarkdown.orEmpty()}\n\n### ❓ $followUp\n\n${result.solutionText.orEmpty()}") else result
            }
        }
    }

    fun selectAiQuestion(item: AiQuestionItem) {
        _currentAiQuestion.value = item
    }

    fun deleteAiQuestion(item: AiQuestionItem) {
        _aiQuestionHistory.value = _aiQuestionHistory.value.filter { it.id != item.id }
        if (_currentAiQuestion.value?.id == item.id) _currentAiQuestion.value = _aiQuestionHistory.value.firstOrNull()
    }

    /** Shows the item as solving, asks Gemini, then keeps the answer, or the error beside the earlier answer. */
    private suspend fun solveAi(
        item: AiQuestionItem,
        ask: suspend () -> AiSolveResult = { geminiApiService.solveQuestionFromImage(File(item.imagePath)) }
    ) {
        val solving = item.copy(isSolving = true, errorMessage = null)
        putAiQuestion(solving)
        _isAiSolving.value = true
        val result = ask()
        putAiQuestion(
            if (result.success) solving.copy(isSolving = false, solutionMarkdown = result.solutionText)
            else solving.copy(isSolving = false, errorMessage = result.errorMessage)
        )
        _isAiSolving.value = false
    }

    private fun putAiQuestion(item: AiQuestionItem) {
        _aiQuestionHistory.value = listOf(item) + _aiQuestionHistory.value.filter { it.id != item.id }
        _currentAiQuestion.value = item
    }

    private fun setTabletClipboard(text: String) {
        clipboardSetByMac = text
        clipboard.setPrimaryClip(ClipData.newPlainText("ValnoRen", text))
        _lastClipboard.value = text
    }

    private fun startTabletRinging() {
        stopTabletRinging()
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        _isRinging.value = true
    }

    private fun startForegroundNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Receiver", NotificationManager.IMPORTANCE_LOW))
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("ValnoRen Receiver")
            .setContentText("Receiving on ${getLocalIpAddress()}:$SERVER_PORT")
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val SERVER_PORT = 8765
        private const val CHANNEL_ID = "valnoren_receiver"
        private const val NOTIFICATION_ID = 1
    }
}
