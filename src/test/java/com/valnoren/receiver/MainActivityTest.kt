/*
 * Launches the app through AppScreenTest and walks its navigation. The home screen shows the
 * receiver's loopback address, the Remote tab shows the trackpad, and each entry under Devices &
 * Settings is clicked in turn and checked by a text expected on that screen.
 */
package com.valnoren.receiver

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppScreenTest() {
    @Test
    fun navigationShowsEveryScreen() {
        compose.onNodeWithText("Receiver running on 127.0.0.1:8765").assertIsDisplayed()
        compose.onNodeWithText("Remote").performClick()
        compose.onNodeWithText("Trackpad").assertIsDisplayed()
        compose.onNodeWithText("Devices & Settings").performClick()
        // Each pair is a tab label and a text on that tab. The zero counts hold because nothing is
        // paired or received in this run.
        mapOf(
            "Pairing" to "New PIN", "AI Solver" to "Question History (0)", "Webcam" to "Start Stream",
            "Scripts" to "Mac ADB Connection", "Sketch Pad" to "Save to Mac Desktop", "Second Screen" to "Start Display",
            "History" to "Received Files (0)", "Settings" to "Save Mac Address"
        ).forEach { (tab, shown) ->
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(shown).assertIsDisplayed()
        }
    }
}
