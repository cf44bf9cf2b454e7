package com.valnoren.receiver

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost.rule("127.0.0.2", "http://127.0.0.3:1")).around(compose)

    @Test
    fun navigationShowsEveryScreen() {
        compose.onNodeWithText("Receiver running on 127.0.0.1:8765").assertIsDisplayed()
        compose.onNodeWithText("Remote").performClick()
        compose.onNodeWithText("Trackpad").assertIsDisplayed()
        compose.onNodeWithText("Devices & Settings").performClick()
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
