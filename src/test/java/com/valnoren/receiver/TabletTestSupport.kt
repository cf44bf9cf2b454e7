package com.valnoren.receiver

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valnoren.receiver.security.PairingManager
import com.valnoren.receiver.service.FileReceiverForegroundService
import org.json.JSONObject
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.valnoren.receiver.ui.MainViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

const val TABLET = "http://127.0.0.1:8765/api/v1"

/** Starts the app's service as the host would, with the stand-ins' addresses set; the Mac's side is plain HTTP. */
abstract class TabletTestSupport(private val macHost: String = "127.0.0.2", private val geminiBase: String = "http://127.0.0.3:1") {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var service: FileReceiverForegroundService

    @Before
    fun startTablet() {
        AppHost.prepare(app, macHost, geminiBase)
        service = AppHost.startService(app)
    }

    @After
    fun stopTablet() = AppHost.stopService(service)

    /** Pairs as the Mac does, with the PIN the tablet shows; returns the Authorization header value. */
    fun pair(token: String = "mac-token"): String {
        val body = JSONObject().put("senderId", "mac1").put("senderName", "MacBook").put("clientAuthToken", token)
            .put("pairingSecret", PairingManager(app).getActivePin())
        check(http("POST", "$TABLET/pair", body.toString()).first == 200)
        return "Bearer $token"
    }
}

/** One HTTP request with a text or byte body; answers the status and the body. */
fun http(method: String, url: String, body: Any? = null, auth: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, ByteArray> {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.readTimeout = 15000
    auth?.let { conn.setRequestProperty("Authorization", it) }
    headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body as? ByteArray ?: body.toString().toByteArray()) }
    }
    val stream: InputStream? = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
    return conn.responseCode to (stream?.use { it.readBytes() } ?: ByteArray(0))
}

fun Pair<Int, ByteArray>.json() = JSONObject(String(second))

/** Serves the main looper until the condition holds, as the device would while work finishes elsewhere. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The Mac's SSE subscription to the tablet's /events. */
class Events(auth: String) {
    private val socket = Socket("127.0.0.1", 8765)
    private val events = LinkedBlockingQueue<Pair<String, String>>()

    init {
        socket.getOutputStream().write("GET /api/v1/events HTTP/1.1\r\nAuthorization: $auth\r\n\r\n".toByteArray())
        thread(isDaemon = true) {
            var event = ""
            runCatching {
                socket.getInputStream().bufferedReader().forEachLine { line ->
                    if (line.startsWith("event: ")) event = line.removePrefix("event: ")
                    if (line.startsWith("data: ")) events.add(event to line.removePrefix("data: "))
                }
            }
        }
    }

    /** The data of the next event of this type, skipping others. */
    fun next(type: String): JSONObject {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val polled = events.poll(50, TimeUnit.MILLISECONDS)
            if (polled?.first == type) return JSONObject(polled.second)
            check(System.currentTimeMillis() < end) { "no $type event" }
        }
    }

    fun close() = socket.close()
}

/** MainActivity on a tablet-sized screen, launched after the host's part, with the Mac and Gemini stand-ins' addresses set. */
@Config(qualifiers = "w1280dp-h800dp-land")
abstract class AppScreenTest(geminiBase: String = "http://127.0.0.3:1") {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost.rule("127.0.0.2", geminiBase)).around(compose)

    val viewModel: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    fun tab(name: String) {
        compose.onNodeWithText("Devices & Settings").performClick()
        compose.onNodeWithText(name).performClick()
    }

    fun shows(text: String) = runCatching {
        compose.waitUntil(10000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse {
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text) }
        throw AssertionError("\"$text\" not shown; the screen shows $texts", it)
    }

    /** Pairs as the Mac does, with the PIN the tablet shows; returns the Authorization header value. */
    fun pairMac(name: String = "Work Mac"): String {
        val body = JSONObject().put("senderId", "mac1").put("senderName", name).put("clientAuthToken", "t")
            .put("pairingSecret", PairingManager(compose.activity).getActivePin())
        check(http("POST", "$TABLET/pair", body.toString()).first == 200)
        return "Bearer t"
    }
}
