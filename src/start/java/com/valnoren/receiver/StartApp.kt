package com.valnoren.receiver

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/**
 * The app's start under Robolectric: the host's part first, then MainActivity; prints what each
 * top-level screen shows, then serves the main looper for -Dstart.seconds while curl plays the Mac.
 * Run: mvn -q test -Dtest=StartApp -Dstart.seconds=300
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartApp {
    private val host = AppHost.rule(System.getProperty("mac.host", "127.0.0.2"), System.getProperty("gemini.base", "http://127.0.0.3:8769"))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "0").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        AppHost.feedCameraFrames { System.currentTimeMillis() < end }
        System.getProperty("gemini.key")?.let { key ->
            compose.onNodeWithText("Devices & Settings").performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Gemini API Key").performTextInput(key)
            compose.onNodeWithText("Save Key").performClick()
        }
        walk()
        println("The app is running; the tablet's server answers on http://127.0.0.1:8765 for $seconds s")
        while (System.currentTimeMillis() < end) serve(100)
        walk()
    }

    /** Prints what Home, Remote and each of the eight device and settings tabs show. */
    private fun walk() {
        compose.onNodeWithText("Home").performClick()
        serve(500)
        printScreen("Home")
        compose.onNodeWithText("Remote").performClick()
        printScreen("Remote")
        compose.onNodeWithText("Devices & Settings").performClick()
        for (tab in listOf("Pairing", "AI Solver", "Webcam", "Scripts", "Sketch Pad", "Second Screen", "History", "Settings")) {
            compose.onNodeWithText(tab).performClick()
            serve(300)
            printScreen(tab)
        }
        compose.onNodeWithText("Home").performClick()
    }

    /** Runs the main looper and Compose's frames for about this long, as a device would. */
    private fun serve(millis: Long) {
        repeat((millis / 50).toInt()) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun printScreen(name: String) {
        compose.mainClock.advanceTimeBy(100)
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("== $name: " + texts.joinToString(" | "))
    }
}
