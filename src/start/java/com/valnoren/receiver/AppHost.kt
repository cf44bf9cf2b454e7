package com.valnoren.receiver

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.Camera
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import com.valnoren.receiver.ai.GeminiApiService
import com.valnoren.receiver.camera.WebcamManager
import com.valnoren.receiver.service.FileReceiverForegroundService
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Android's part of running the app under Robolectric, its host: the device's Wi-Fi address, storage,
 * battery, permissions and cameras, the settings that point the app at the stand-ins in stubs/, and the
 * foreground service that Android would create on startForegroundService and bindService.
 */
@Suppress("DEPRECATION")
object AppHost {

    /** Call before anything reads the settings: FileSenderManager would otherwise aim at its default Mac address. */
    fun prepare(app: Application, macHost: String, geminiBase: String, tabletIp: String = "127.0.0.1") {
        app.getSharedPreferences("valnoren_sender_prefs", 0).edit().putString("last_known_mac_ip", macHost).commit()
        app.getSharedPreferences(GeminiApiService.PREFS_NAME, 0).edit()
            .putString(GeminiApiService.KEY_ENDPOINT_BASE, geminiBase).commit()
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(tabletIp))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4_000_000, 2_000_000, 2_000_000)
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        )
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        // Each start is a new process on a device: drop what an earlier run in this JVM left in static caches,
        // the view-model factory that holds its Application and FileProvider's roots under its folders.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Creates and starts the service as Android would, and answers the view model's bindService with it. */
    fun startService(app: Application): FileReceiverForegroundService {
        val service = Robolectric.buildService(FileReceiverForegroundService::class.java).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, FileReceiverForegroundService::class.java), service.onBind(null)
        )
        return service
    }

    /** A rule that does the host's part before an activity rule launches MainActivity, and stops the service after. */
    fun rule(macHost: String, geminiBase: String): TestRule = object : ExternalResource() {
        var service: FileReceiverForegroundService? = null

        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            prepare(app, macHost, geminiBase)
            service = startService(app)
        }

        override fun after() {
            WebcamManager.stopStreaming()
            service?.let { stopService(it) }
        }
    }

    /**
     * Destroys the service and waits until its port refuses connections: the JVM closes a listening socket
     * only once the thread blocked in accept() has left it, and the next run must be able to bind the port.
     */
    fun stopService(service: FileReceiverForegroundService) {
        service.onDestroy()
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && runCatching { Socket("127.0.0.1", FileReceiverForegroundService.SERVER_PORT).close() }.isSuccess) {
            Thread.sleep(20)
        }
    }

    /** The camera device's part: while WebcamManager has a camera open, hands it an NV21 preview frame every 100 ms. */
    fun feedCameraFrames(running: () -> Boolean): Thread = thread(isDaemon = true) {
        val field = WebcamManager::class.java.getDeclaredField("camera").apply { isAccessible = true }
        val frame = ByteArray(640 * 480 * 3 / 2) { i -> if (i < 640 * 480) (i % 640 / 3).toByte() else 128.toByte() }
        while (running()) {
            (field.get(WebcamManager) as Camera?)?.let { shadowOf(it).invokePreviewCallback(frame) }
            Thread.sleep(100)
        }
    }
}
