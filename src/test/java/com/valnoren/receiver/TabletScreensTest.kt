/*
 * Checks the Compose screens against the running receiver. Each test pairs or sends over HTTP as
 * the client would, then reads or clicks the UI and verifies the effect, either on screen or in
 * the intents Robolectric records.
 */
package com.valnoren.receiver

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnoren.receiver.security.PairingManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabletScreensTest : AppScreenTest() {

    @Test
    fun pairingScreenShowsPinRefreshesItAndRevokes() {
        pairMac()
        tab("Pairing")
        val pin = PairingManager(compose.activity).getActivePin()
        // The PIN is shown as its first three characters, two spaces, then the rest.
        compose.onNodeWithText("${pin.take(3)}  ${pin.drop(3)}").assertIsDisplayed()
        compose.onNodeWithText("New PIN").performClick()
        // New PIN replaces the active PIN, read again through a fresh PairingManager.
        assertNotEquals(pin, PairingManager(compose.activity).getActivePin())
        compose.onNodeWithText("Work Mac").assertIsDisplayed()
        compose.onNodeWithText("Revoke").performClick()
        compose.onNodeWithText("Paired Devices (0)").assertIsDisplayed()
        // Revoking drops the token, so the old header is refused.
        assertEquals(401, http("POST", "$TABLET/ring", auth = "Bearer t").first)
    }

    @Test
    fun receivedFileShowsInHistoryAndOpens() {
        val auth = pairMac()
        val init = JSONObject().put("transferId", "t1").put("fileName", "report.pdf").put("fileSize", 4).put("mimeType", "application/pdf").put("sha256", "")
        http("POST", "$TABLET/transfer/init", init.toString(), auth)
        // The four bytes match fileSize 4. With an empty sha256 this upload still completes, which
        // the history check below relies on.
        http("POST", "$TABLET/transfer/upload?transferId=t1", "%PDF", auth)
        tab("History")
        shows("report.pdf")
        compose.onNodeWithText("report.pdf").performClick()
        val opened = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The file is opened by a content URI under the app's provider authority, not a file path.
        assertTrue(opened.dataString!!.startsWith("content://com.valnoren.receiver.files/"))
    }

    @Test
    fun homeShowsRingingAndBatteriesAndStopsTheRing() {
        val auth = pairMac()
        http("POST", "$TABLET/mac/battery", """{"percentage":64,"isCharging":false}""", auth)
        http("POST", "$TABLET/ring", auth = auth)
        // The ring state reaches the UI asynchronously, so the Stop button is waited for before
        // clicking.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Stop")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Mac: 64%").assertIsDisplayed()
        compose.onNodeWithText("Stop").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Stop")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settingsAsksForTheBatteryExemption() {
        tab("Settings")
        compose.onNodeWithText("Disable Battery Optimisation").performClick()
        val asked = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names this package as the one to exempt.
        assertEquals("package:com.valnoren.receiver", asked.dataString)
    }
}
