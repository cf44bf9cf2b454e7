/*
 * Checks the receiver's camera routes and the Webcam tab. WebcamTest keeps a frame feed running
 * through AppHost.feedCameraFrames while its flag is true, then stops the feed and any stream
 * after each test. Its tests fetch a snapshot, drive streaming with webcam/control, and read
 * single frames and the multipart stream, those two authorised by a token query parameter.
 * WebcamScreenTest clicks through the tab and checks its labels against WebcamManager's state
 * flows.
 */
package com.valnoren.receiver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnoren.receiver.camera.WebcamManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCamera
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class WebcamTest : TabletTestSupport() {
    /**
     * Read by the feed's condition lambda and cleared in stopFeeding; being volatile, the cleared
     * value is seen from other threads.
     */
    @Volatile private var feeding = true

    @Before
    fun feedFrames() {
        AppHost.feedCameraFrames { feeding }
    }

    @After
    fun stopFeeding() {
        feeding = false
        WebcamManager.stopStreaming()
    }

    /**
     * A JPEG starts with the bytes FF D8. The 100-byte floor rules out an empty or tiny body.
     */
    private fun isJpeg(bytes: ByteArray) = bytes.size > 100 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    @Test
    fun snapshotIsAJpegFromTheCameraAnd503WithoutOne() {
        val auth = pair()
        val snapshot = http("GET", "$TABLET/camera/snapshot", auth = auth)
        assertEquals(200, snapshot.first)
        assertTrue(isJpeg(snapshot.second))
        // Taking a snapshot does not leave streaming on.
        assertTrue(!WebcamManager.isStreaming.value)
        // With the camera info cleared, no camera is found and the snapshot route answers 503.
        ShadowCamera.clearCameraInfo()
        assertEquals(503, http("GET", "$TABLET/camera/snapshot", auth = auth).first)
    }

    @Test
    fun webcamRoutesStreamAndControlTheCamera() {
        // Pairing with token tok lets the frame and stream routes be authorised by ?token=tok,
        // since they take the token in the query.
        val auth = pair("tok")
        val back = WebcamManager.isBackCamera.value
        assertEquals(true, http("POST", "$TABLET/webcam/control", """{"action":"start"}""", auth).json().getBoolean("streaming"))
        assertTrue(isJpeg(http("GET", "$TABLET/webcam/frame?token=tok").second))
        Socket("127.0.0.1", 8765).use { socket ->
            socket.getOutputStream().write("GET /api/v1/webcam/stream?token=tok HTTP/1.1\r\n\r\n".toByteArray())
            // Only the first 400 bytes are read, enough for the response head and the first part
            // header. ISO-8859-1 maps every byte to one char, so JPEG data cannot break the
            // decoding.
            val head = String(socket.getInputStream().readNBytes(400), Charsets.ISO_8859_1)
            assertTrue(head.contains("multipart/x-mixed-replace") && head.contains("--beamdropframe\r\nContent-Type: image/jpeg"))
        }
        // toggle_camera flips the facing and keeps streaming. The second camera toggle and the
        // paired torch toggles put WebcamManager's shared state back for later tests.
        val switched = http("POST", "$TABLET/webcam/control", """{"action":"toggle_camera"}""", auth).json()
        assertEquals(!back, switched.getBoolean("isBackCamera"))
        assertTrue(switched.getBoolean("streaming"))
        http("POST", "$TABLET/webcam/control", """{"action":"toggle_camera"}""", auth)
        val torch = WebcamManager.isTorchOn.value
        assertEquals(!torch, http("POST", "$TABLET/webcam/control", """{"action":"toggle_torch"}""", auth).json().getBoolean("isTorchOn"))
        http("POST", "$TABLET/webcam/control", """{"action":"toggle_torch"}""", auth)
        assertEquals(false, http("POST", "$TABLET/webcam/control", """{"action":"stop"}""", auth).json().getBoolean("streaming"))
    }

    @Test
    fun webcamIsOpenOnlyWhileNothingIsPaired() {
        // With nothing paired, frame and control answer 200 without any token.
        assertEquals(200, http("GET", "$TABLET/webcam/frame").first)
        assertEquals(200, http("POST", "$TABLET/webcam/control", "{}").first)
        pair("tok")
        assertEquals(401, http("GET", "$TABLET/webcam/frame").first)
        // After pairing, a missing or different token gets 401; only the paired token passes.
        assertEquals(401, http("GET", "$TABLET/webcam/frame?token=other").first)
        assertEquals(401, http("POST", "$TABLET/webcam/control", "{}").first)
        assertEquals(200, http("GET", "$TABLET/webcam/frame?token=tok").first)
    }
}

@RunWith(RobolectricTestRunner::class)
class WebcamScreenTest : AppScreenTest() {
    @Test
    fun webcamTabStartsTheStreamAndSwitchesCamera() {
        tab("Webcam")
        // The button is labelled with the other facing, so the label to click depends on the
        // current one.
        val facing = if (WebcamManager.isBackCamera.value) "Front" else "Back"
        compose.onNodeWithText("Start Stream").performClick()
        compose.onNodeWithText("Stop Stream").assertExists()
        // No frames are fed in this class, so the rate shown is 0 FPS.
        compose.onNodeWithText("Streaming to your Mac at 0 FPS").assertExists()
        compose.onNodeWithText(facing).performClick()
        compose.onNodeWithText(if (facing == "Front") "Back" else "Front").assertExists()
        assertTrue(WebcamManager.isStreaming.value)
        compose.onNodeWithText("Stop Stream").performClick()
        compose.onNodeWithText("Not streaming").assertExists()
    }
}
