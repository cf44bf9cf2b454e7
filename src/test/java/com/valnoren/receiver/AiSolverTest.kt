package com.valnoren.receiver

import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valnoren.receiver.ai.GeminiApiService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIns
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The endpoint base the app is pointed at, and the host and port the StandIns.Gemini server
 * listens on.
 */
private const val GEMINI = "http://127.0.0.3:8769"

/** A small PNG question, as the Mac sends it. */
fun questionPng(): ByteArray = ByteArrayOutputStream().also {
    // A blank 40x30 image; the UI test expects the answer to mention these dimensions.
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class AiSolverTest : AppScreenTest(GEMINI) {
    private lateinit var gemini: StandIns.Gemini

    @Before
    fun startGemini() {
        gemini = StandIns.Gemini("127.0.0.3", 8769, "TESTKEY").apply { start() }
    }

    @After
    fun stopGemini() = gemini.stop()

    // The Mac's request: the PNG as the body, the pairing auth, and the file name in the
    // X-ValnoRen-File-Name header.
    private fun ask(auth: String, name: String) =
        http("POST", "$TABLET/ai/solve", questionPng(), auth, mapOf("X-ValnoRen-File-Name" to name))

    @Test
    fun questionFromTheMacIsSolvedFollowedUpRetriedSelectedAndDeleted() {
        val auth = pairMac()
        compose.onNodeWithText("Devices & Settings").performClick()
        shows("No Gemini API key saved")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Gemini API Key").performTextInput("TESTKEY")
        compose.onNodeWithText("Save Key").performClick()
        compose.onNodeWithText("AI Solver").performClick()

        // The tablet replies only that the question is queued, so the solution is awaited on
        // screen afterwards.
        assertEquals("QUEUED", ask(auth, "q1.png").json().getString("status"))
        shows("read a prompt of")
        shows("40x30 PNG image")
        compose.onNodeWithText("Ask a follow-up...").performTextInput("Why 42?")
        compose.onNode(hasContentDescription("Send")).performClick()
        shows("You asked: Why 42?")
        compose.onNodeWithText("Retry").performClick()
        // The retry counts as done once no follow-up text remains on screen.
        compose.waitUntil(10000) { compose.onAllNodes(hasText("You asked", substring = true)).fetchSemanticsNodes().isEmpty() }
        shows("read a prompt of")

        ask(auth, "q2.png")
        shows("Question History (2)")
        // Waits until every question in the history has a solution before one is selected.
        compose.waitUntil(10000) { viewModel.aiQuestionHistory.value.all { it.solutionMarkdown != null } }
        compose.onNodeWithText("q1.png").performClick()
        assertEquals("q1.png", viewModel.currentAiQuestion.value!!.fileName)
        compose.onNodeWithText("Delete").performClick()
        shows("Question History (1)")
        // After the selected q1 is deleted, q2 is expected to become the current question.
        compose.waitUntil(5000) { viewModel.currentAiQuestion.value?.fileName == "q2.png" }
    }
}

@RunWith(RobolectricTestRunner::class)
class GeminiApiServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var gemini: StandIns.Gemini
    private val service = GeminiApiService(app)
    private val image = File(app.cacheDir, "q.png").apply { writeBytes(questionPng()) }

    @Before
    fun start() {
        // Writes the endpoint base into the service's preferences, so its requests go to the
        // StandIns.Gemini server.
        AppHost.prepare(app, "127.0.0.2", GEMINI)
        gemini = StandIns.Gemini("127.0.0.3", 8769, "TESTKEY").apply { start() }
    }

    @After
    fun stop() = gemini.stop()

    @Test
    fun keyAndFileAreCheckedBeforeAnyRequest() = runBlocking {
        // No key has been saved yet, so the key check is the one that fails.
        assertTrue(service.solveQuestionFromImage(image).errorMessage!!.startsWith("Gemini API key not found"))
        service.saveApiKey(" TESTKEY ")
        // With a key saved, the missing file is what gets reported.
        assertEquals("Question screenshot file not found or empty.", service.solveQuestionFromImage(File(app.cacheDir, "none.png")).errorMessage)
    }

    @Test
    fun unavailableModelsFallThroughAndOtherErrorsAreShown() = runBlocking {
        service.saveApiKey("TESTKEY")
        val models = GeminiApiService.CANDIDATE_MODELS
        // The first three candidates fail with 404, 429 and 503; the test expects the fourth to
        // answer, with its name leading the solution.
        gemini.fail(models[0], 404)
        gemini.fail(models[1], 429)
        gemini.fail(models[2], 503)
        val answer = service.solveQuestionFromImage(image)
        assertTrue(answer.errorMessage, answer.success)
        assertTrue(answer.solutionText!!.startsWith(models[3] + " read a prompt"))
        service.saveApiKey("WRONG")
        // A 400 caused by a bad key is not passed on to another model; it is shown with its
        // message.
        assertEquals("Gemini Error (400): API key not valid. Please pass a valid API key.", service.solveQuestionFromImage(image).errorMessage)
    }
}
