/*
 * Drives the tablet's HTTP receiver end to end over loopback, with TabletTestSupport starting the
 * foreground service before each test and stopping it after. Most tests first call pair() to get a
 * bearer header, then send requests with http() and check the status code, the JSON answer, or the
 * service's state flows. Events holds a raw SSE socket to /events, so a broadcast can be awaited
 * by its type. Asynchronous effects are awaited with waitFor, which idles the main looper between
 * checks so that work posted there can finish. The private helpers at the end build transfer init
 * requests and hex SHA-256 digests.
 */
package com.valnoren.receiver

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import com.valnoren.receiver.model.ActiveTransferState
import com.valnoren.receiver.security.PairingManager
import com.valnoren.receiver.server.ValnoRenServer
import com.valnoren.receiver.service.ValnoRenNotificationListenerService
import com.valnoren.receiver.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest

/**
 * Robolectric supplies the Android framework on the JVM, so the clipboard, battery broadcasts,
 * started activities and sent broadcasts can be inspected through shadows.
 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : TabletTestSupport() {

    @Test
    fun pingDescribesTheTablet() {
        val ping = http("GET", "$TABLET/ping").json()
        assertEquals("ONLINE", ping.getString("status"))
        // 80 is also the level the battery event reports in the events and battery tests below.
        assertEquals(80, ping.getInt("batteryPercentage"))
        assertTrue(ping.getLong("freeSpaceBytes") > 0)
        assertTrue(ping.getJSONArray("features").toString().contains("clipboard"))
    }

    @Test
    fun pairingTakesOnlyTheShownPinAndUnpairForgets() {
        // This pairing secret is not the PIN from PairingManager, so the pair route refuses it
        // with 403 rather than the 401 given for an unknown token.
        val wrong = """{"senderId":"m","senderName":"M","pairingSecret":"000000x","clientAuthToken":"t"}"""
        assertEquals(403, http("POST", "$TABLET/pair", wrong).first)
        // Before any pairing the bearer token is unknown, so a protected route answers 401.
        assertEquals(401, http("POST", "$TABLET/ring", auth = "Bearer mac-token").first)
        val auth = pair()
        assertEquals(200, http("POST", "$TABLET/ring/stop", auth = auth).first)
        // Unpair itself needs the bearer header. Without it the request is refused and the pairing
        // stays, as the following ring/stop shows.
        assertEquals(401, http("POST", "$TABLET/unpair", """{"senderId":"mac1"}""").first)
        assertEquals(200, http("POST", "$TABLET/ring/stop", auth = auth).first)
        // With the header, unpair removes mac1 and its token, so the same header is refused
        // afterwards.
        http("POST", "$TABLET/unpair", """{"senderId":"mac1"}""", auth)
        assertEquals(401, http("POST", "$TABLET/ring/stop", auth = auth).first)
    }

    @Test
    fun receivedFileIsSavedListedAndDownloadable() {
        val auth = pair()
        // A repeating 0..250 pattern makes byte order matter, so the download comparison catches
        // shifted or truncated data.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val progress = mutableListOf<ActiveTransferState>()
        // An unconfined coroutine starts collecting at once in the calling thread, so states
        // emitted during the upload are recorded. filterNotNull drops the null that means no
        // transfer.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { service.activeTransfer.filterNotNull().collect { progress += it } }
        send(auth, "t1", "photo.jpg", bytes, sha256(bytes))
        watcher.cancel()
        // The last recorded state still reports transferring, with the full size and the Pictures
        // folder chosen for a .jpg. After the upload the flow is back to null.
        assertEquals(200_000L, progress.last().totalBytes)
        assertTrue(progress.last().isTransferring && progress.last().destinationFolder == "Pictures/ValnoRen")
        assertEquals("photo.jpg", service.transferHistory.value.single().fileName)
        assertEquals(null, service.activeTransfer.value)
        val listed = http("GET", "$TABLET/files/list?folder=Pictures/ValnoRen", auth = auth).json().getJSONArray("files")
        assertEquals("Pictures/ValnoRen/photo.jpg", listed.getJSONObject(0).getString("path"))
        assertArrayEquals(bytes, http("GET", "$TABLET/files/download?path=Pictures/ValnoRen/photo.jpg", auth = auth).second)
        // A second file of the same name is kept beside the first.
        val init = init(auth, "t2", "photo.jpg", bytes.size, sha256(bytes))
        // The clash is resolved by inserting " (1)" before the extension, and the init answer
        // reports that name.
        assertEquals("photo (1).jpg", init.getString("resolvedFileName"))
    }

    @Test
    fun transferRulesRefuseBadChecksumShortSpaceAndOutsidePaths() {
        val auth = pair()
        val bytes = "hello".toByteArray()
        // Prefixing "00" makes the declared digest differ from the real one. Init accepts it, but
        // the check at upload fails with 422.
        init(auth, "t1", "notes.txt", bytes.size, "00" + sha256(bytes))
        val upload = http("POST", "$TABLET/transfer/upload?transferId=t1", String(bytes), auth)
        assertEquals(422, upload.first)
        // The rejected file is not left in Download/ValnoRen, and no history entry is made.
        assertEquals(0, File(Environment.getExternalStorageDirectory(), "Download/ValnoRen").list()!!.size)
        assertTrue(service.transferHistory.value.isEmpty())

        // Robolectric's StatFs shadow now reports the data directory with only 10 free and
        // available blocks. That is below the 1,000,000 bytes asked for, so init answers 507.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10)
        val big = JSONObject().put("transferId", "t3").put("fileName", "big.bin").put("fileSize", 1_000_000).put("sha256", "")
        assertEquals(507, http("POST", "$TABLET/transfer/init", big.toString(), auth).first)

        // %2F is an encoded slash. A folder of ../.. lists no files, and a download path of
        // ../secret gets 404.
        assertEquals(0, http("GET", "$TABLET/files/list?folder=..%2F..", auth = auth).json().getJSONArray("files").length())
        assertEquals(404, http("GET", "$TABLET/files/download?path=..%2Fsecret", auth = auth).first)
    }

    @Test
    fun clipboardSyncsBothWays() {
        val auth = pair()
        // The events stream is opened before the clipboard changes, so the tablet's clipboard
        // event is not missed.
        val events = Events(auth)
        http("POST", "$TABLET/clipboard", """{"text":"from mac"}""", auth)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The clipboard is written asynchronously, so the test polls while idling the main looper.
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text == "from mac" }
        assertEquals("from mac", service.lastClipboard.value)
        // A local clipboard change on the tablet is expected to reach the subscriber as a
        // clipboard event.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "from tablet"))
        assertEquals("from tablet", events.next("clipboard").getString("text"))
        events.close()
    }

    @Test
    fun eventsStreamGreetsThenBroadcasts() {
        val auth = pair()
        // Without an Authorization header the stream itself is refused.
        assertEquals(401, http("GET", "$TABLET/events").first)
        val events = Events(auth)
        // A new subscriber first gets a connected event and then the current battery.
        assertEquals("CONNECTED", events.next("connected").getString("status"))
        assertEquals(80, events.next("battery").getInt("percentage"))
        // This unauthenticated action is refused. Had its slide 2 been broadcast, it would arrive
        // before slide 3, so the next assertion also confirms the refusal.
        assertEquals(401, http("POST", "$TABLET/tablet/action", """{"eventType":"presentation","data":{"slide":2}}""").first)
        http("POST", "$TABLET/tablet/action", """{"eventType":"presentation","data":{"slide":3}}""", auth)
        assertEquals(3, events.next("presentation").getInt("slide"))
        events.close()
    }

    @Test
    fun ringPlaysUntilStopped() {
        val auth = pair()
        http("POST", "$TABLET/ring", auth = auth)
        // Ringing starts and stops off the test thread, so both states are polled.
        waitFor { service.isRinging.value }
        http("POST", "$TABLET/ring/stop", auth = auth)
        waitFor { !service.isRinging.value }
    }

    @Test
    fun openUrlHotspotAndAudioReachTheTablet() {
        val auth = pair()
        http("POST", "$TABLET/open-url", """{"url":"https://example.org/a"}""", auth)
        // Robolectric records started activities instead of opening them; the recorded one carries
        // the sent URL as its data.
        assertEquals("https://example.org/a", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(200, http("POST", "$TABLET/hotspot/toggle", auth = auth).first)
        // The hotspot toggle answers by opening the wireless settings screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The status route is called without an Authorization header and still answers 200.
        assertEquals(200, http("GET", "$TABLET/hotspot/status").first)
        assertEquals("PLAYING", http("POST", "$TABLET/audio/play", auth = auth).json().getString("status"))
    }

    @Test
    fun batteriesOfBothSidesAreKept() {
        val auth = pair()
        val events = Events(auth)
        // The posted level is stored in macBattery. The first battery event on the stream is still
        // the greeting's tablet level, 80, not 42.
        http("POST", "$TABLET/mac/battery", """{"percentage":42,"isCharging":true}""", auth)
        assertEquals(42, service.macBattery.value!!.percentage)
        assertEquals(80, events.next("battery").getInt("percentage"))
        // A sticky ACTION_BATTERY_CHANGED with level 31 of scale 100 gives 31 percent, both as an
        // event and in tabletBattery.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 31).putExtra(BatteryManager.EXTRA_SCALE, 100))
        assertEquals(31, events.next("battery").getInt("percentage"))
        assertEquals(31, service.tabletBattery.value!!.percentage)
        events.close()
    }

    @Test
    fun notificationsAreMirroredAndAnswered() {
        val auth = pair()
        val events = Events(auth)
        // Robolectric builds the listener service and the test connects it by hand, in place of
        // the system binding it.
        val listener = Robolectric.buildService(ValnoRenNotificationListenerService::class.java).create().get()
        listener.onListenerConnected()
        // FLAG_MUTABLE lets the RemoteInput results be filled into the broadcast intent when the
        // reply is sent.
        val reply = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder("text").build()).build()
        val notification = Notification.Builder(app, "chat").setContentTitle("Anna").setContentText("Lunch?")
            .setSmallIcon(android.R.drawable.ic_dialog_info).addAction(action).build()
        // The shadow registers the notification as active and returns its key, which the reply and
        // decline routes use to find it.
        val key = shadowOf(listener).addActiveNotification("com.chat", 7, notification)
        listener.onNotificationPosted(listener.activeNotifications.single())

        val mirrored = events.next("notification")
        assertEquals("Lunch?", mirrored.getString("text"))
        assertTrue(mirrored.getBoolean("canReply"))
        assertEquals(200, http("POST", "$TABLET/notifications/reply", JSONObject().put("key", key).put("replyText", "Yes").toString(), auth).first)
        // The reply is sent as a broadcast through the action's PendingIntent, and its RemoteInput
        // result under "text" holds the reply.
        val sent = shadowOf(app).broadcastIntents.last { it.action == "reply" }
        assertEquals("Yes", RemoteInput.getResultsFromIntent(sent).getCharSequence("text"))
        // A key that matches no active notification gets 400.
        assertEquals(400, http("POST", "$TABLET/notifications/reply", """{"key":"gone","replyText":"x"}""", auth).first)

        // Declining with a message goes through the same reply action, so the last broadcast
        // carries "Busy".
        val decline = http("POST", "$TABLET/phone/decline-call", JSONObject().put("key", key).put("message", "Busy").toString(), auth).json()
        assertTrue(decline.getBoolean("messageSent"))
        assertEquals("Busy", RemoteInput.getResultsFromIntent(shadowOf(app).broadcastIntents.last()).getCharSequence("text"))
        assertTrue(http("POST", "$TABLET/phone/mute", auth = auth).json().getBoolean("success"))
        events.close()
    }

    @Test
    fun receiverStopsAndStartsWithItsNotification() {
        // The view model is built directly on the application and reports the server that
        // startTablet already started.
        val viewModel = MainViewModel(app)
        waitFor { viewModel.isServerRunning.value }
        assertEquals("127.0.0.1", viewModel.serverIp.value)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        viewModel.stopReceiver()
        waitFor { !viewModel.isServerRunning.value }
        // The port counts as closed only once a connect attempt fails with ConnectException.
        waitFor { runCatching { Socket("127.0.0.1", 8765).close() }.exceptionOrNull() is ConnectException }
        viewModel.startReceiver()
        // startReceiver sends a service intent, which Robolectric records without running. The
        // test hands it to onStartCommand itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(service.javaClass.name, started.component!!.className)
        service.onStartCommand(started, 0, 2)
        waitFor { viewModel.isServerRunning.value }
        assertEquals(200, http("GET", "$TABLET/ping").first)
        // After the restart the service is still in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun serverStartsAgainAfterAFailedBindAndAfterAStop() {
        // A separate server on port 8767 with no-op callbacks, so it does not collide with the
        // service on 8765.
        val server = ValnoRenServer(app, PairingManager(app), 8767, {}, {}, { _, _ -> }, {})
        // Another socket holds the port while this start runs, so the bind fails. The use block
        // releases the port before the next start, which must then succeed.
        ServerSocket(8767).use { server.start() }
        server.start()
        assertEquals(200, http("GET", "http://127.0.0.1:8767/api/v1/ping").first)
        server.stop()
        // The port may be released after stop returns, hence the poll until a connect fails.
        waitFor { runCatching { Socket("127.0.0.1", 8767).close() }.isFailure }
        server.start()
        assertEquals(200, http("GET", "http://127.0.0.1:8767/api/v1/ping").first)
        server.stop()
    }

    /**
     * Sends a transfer init with an empty mimeType and returns the parsed answer without checking
     * its status.
     */
    private fun init(auth: String, id: String, name: String, size: Int, sha: String): JSONObject {
        val body = JSONObject().put("transferId", id).put("fileName", name).put("fileSize", size).put("mimeType", "").put("sha256", sha)
        return http("POST", "$TABLET/transfer/init", body.toString(), auth).json()
    }

    /**
     * Runs init, then uploads the whole body in one request; only the upload's status is asserted.
     */
    private fun send(auth: String, id: String, name: String, bytes: ByteArray, sha: String) {
        init(auth, id, name, bytes.size, sha)
        assertEquals(200, http("POST", "$TABLET/transfer/upload?transferId=$id", bytes, auth).first)
    }

    /**
     * Lowercase hex with two digits per byte, so byte 0x0A becomes "0a". This is the form sent as
     * sha256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
