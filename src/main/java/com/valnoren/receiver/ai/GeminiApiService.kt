/*
 * Sends a screenshot and a text prompt to a Gemini generateContent endpoint and turns the reply
 * into an AiSolveResult. The API key and an optional endpoint base live in one private
 * SharedPreferences file, so a key must be saved with saveApiKey before solving can get past its
 * first check. solveQuestionFromImage builds a single JSON request body once, posts it to each
 * candidate model in list order and returns the first answer text it finds. askFollowUp takes the
 * same path and only swaps in a prompt that carries the earlier answer and the new question.
 */
package com.valnoren.receiver.ai

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends screenshot questions to the Google Gemini API, trying several candidate models in turn.
 */
class GeminiApiService(private val context: Context) {

    /**
     * A missing key comes back as the empty string, and hasApiKey and solveQuestionFromImage both
     * treat that as having no key.
     */
    fun getApiKey(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_GEMINI_API_KEY, "")?.trim() ?: ""
    }

    /**
     * The key is trimmed before it is stored, so spaces or a trailing newline picked up in a paste
     * are not saved with it.
     */
    fun saveApiKey(key: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_GEMINI_API_KEY, key.trim()).apply()
    }

    /** The API's base address, a setting that defaults to Google's endpoint. */
    fun getEndpointBase(): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ENDPOINT_BASE, DEFAULT_ENDPOINT_BASE)
            ?: DEFAULT_ENDPOINT_BASE

    fun hasApiKey(): Boolean {
        return getApiKey().isNotEmpty()
    }

    /**
     * Solves a problem from a saved screenshot file, trying multiple candidate models if necessary.
     */
    suspend fun solveQuestionFromImage(
        imageFile: File,
        customPrompt: String? = null
    ): AiSolveResult = withContext(Dispatchers.IO) {
        val apiKey = getApiKey()
        if (apiKey.isEmpty()) {
            return@withContext AiSolveResult(
                false,
                null,
                "Gemini API key not found. Please enter your free Google Gemini API key to start solving questions automatically."
            )
        }

        // A missing file and a zero-byte file get the same error, and both checks run before any
        // network work.
        if (!imageFile.exists() || imageFile.length() == 0L) {
            return@withContext AiSolveResult(false, null, "Question screenshot file not found or empty.")
        }

        try {
            val imageBytes = imageFile.readBytes()
            // NO_WRAP keeps the Base64 text on one line, so it fits into a single JSON string
            // value.
            val base64Image = Base64.encodeToString(imageBytes, Base64.NO_WRAP)

            // A caller's prompt replaces this default text entirely rather than being added to it;
            // each ${'$'} puts a literal dollar sign into the raw string.
            val promptText = customPrompt ?: """
                You are a friendly, brilliant tutor and expert problem solver.
                Carefully examine the screenshot. Locate the exact question, test problem, or coding challenge shown.
                
                Explain everything in SIMPLE, NATURAL, EASY-TO-READ HUMAN LANGUAGE:
                - Write in plain English as if explaining to a smart friend.
                - NEVER use LaTeX math notation or dollar signs (do NOT write ${'$'}O(n)${'$'} or ${'$'}x${'$'}). Write plain readable text (e.g., O(n) time, O(1) space, num % 3 != 0).
                - For coding problems, explain the intuitive trick in 2-3 simple bullet points, then provide the complete, clean, working code.
                - For multiple-choice or math problems, clearly state the correct option and answer.
                
                Please structure your response into these 3 clear sections:
                
                ### 🎯 The Question
                [Explain in 1-2 simple sentences what the problem is asking for]
                
                ### 💡 Simple Explanation
                [Explain the core logic in plain, easy-to-understand words with clean bullet points]
                
                ### 🏁 Final Answer & Code
                [State the exact concise answer and complete clean code]
            """.trimIndent()

            // Build request JSON
            val rootObject = JSONObject()
            
            // Contents list
            val contentsArray = JSONArray()
            // The request has one content entry whose parts list holds the prompt text first and
            // the image second.
            val contentObject = JSONObject()
            val partsArray = JSONArray()

            // Prompt Part
            val textPart = JSONObject()
            textPart.put("text", promptText)
            partsArray.put(textPart)

            // Image Part
            val imagePart = JSONObject()
            val inlineDataObj = JSONObject()
            inlineDataObj.put("mimeType", "image/png")
            inlineDataObj.put("data", base64Image)
            imagePart.put("inlineData", inlineDataObj)
            partsArray.put(imagePart)

            contentObject.put("parts", partsArray)
            contentsArray.put(contentObject)
            rootObject.put("contents", contentsArray)

            // Configuration
            val generationConfig = JSONObject()
            // The low temperature keeps replies close to deterministic, and maxOutputTokens caps
            // each reply at 2500 tokens.
            generationConfig.put("temperature", 0.2)
            generationConfig.put("maxOutputTokens", 2500)
            rootObject.put("generationConfig", generationConfig)

            // The body is serialized once here and the same string is sent to every model.
            val requestBodyJson = rootObject.toString()

            // Try each candidate model in turn; any failure moves on to the next one
            var lastErrorMessage = "Unable to connect to Gemini API."

            // Example: if the first model returns 429, the second returns 500 with an error
            // message X and the third throws an IOException, the loop keeps going, and if no later
            // model answers, the result carries the network error from the third model, because
            // each recorded failure overwrites the previous one.
            for (model in CANDIDATE_MODELS) {
                var conn: HttpURLConnection? = null
                try {
                    // The base is read again on every attempt, so a saved change to the setting
                    // applies to the models still left in the loop.
                    val endpoint = "${getEndpointBase()}/v1beta/models/$model:generateContent?key=$apiKey"
                    val url = URL(endpoint)
                    conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.doOutput = true
                    conn.doInput = true
                    // These timeouts apply to each model attempt separately, not to the whole
                    // loop.
                    conn.connectTimeout = 15000
                    conn.readTimeout = 30000

                    // use closes the writer and so the request stream, which has to happen before
                    // the response code is read.
                    OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                        writer.write(requestBodyJson)
                        writer.flush()
                    }

                    val responseCode = conn.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                        val jsonResponse = JSONObject(responseText)
                        val candidates = jsonResponse.optJSONArray("candidates")
                        // Only candidates[0].content.parts[0].text is read, and a part without
                        // text still returns success with an empty string.
                        if (candidates != null && candidates.length() > 0) {
                            val firstCandidate = candidates.getJSONObject(0)
                            val content = firstCandidate.optJSONObject("content")
                            val parts = content?.optJSONArray("parts")
                            if (parts != null && parts.length() > 0) {
                                val returnedText = parts.getJSONObject(0).optString("text", "")
                                return@withContext AiSolveResult(true, returnedText)
                            }
                        }
                        // No usable answer in the response: try the next model
                    } else if (responseCode == 404 || responseCode == 429 || responseCode == 503) {
                        // These codes leave lastErrorMessage unchanged, and continue still runs
                        // the finally block, so the connection is disconnected.
                        android.util.Log.w(TAG, "Model $model returned HTTP $responseCode, attempting next candidate...")
                        continue // Try next fallback model
                    } else {
                        // When the server sends no error body, the text "HTTP" followed by the
                        // code stands in for it.
                        val errorStream = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $responseCode"
                        
                        var friendlyErrorMsg = "HTTP $responseCode"
                        try {
                            val errJson = JSONObject(errorStream)
                            val errorObj = errJson.optJSONObject("error")
                            // When the body parses as JSON but has no error object, the raw body
                            // text becomes the message; a body that is not JSON goes to the catch
                            // and gives the same result.
                            friendlyErrorMsg = errorObj?.optString("message") ?: errorStream
                        } catch (e: Exception) {
                            friendlyErrorMsg = errorStream
                        }
                        android.util.Log.e(TAG, "Gemini model $model failed with HTTP $responseCode: $friendlyErrorMsg")
                        lastErrorMessage = "Gemini Error ($responseCode): $friendlyErrorMsg"
                    }
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error connecting with model $model: ${e.message}")
                    // The localized message is preferred, with the plain message as a fallback
                    // when it is null.
                    lastErrorMessage = "Network error: ${e.localizedMessage ?: e.message}"
                } finally {
                    conn?.disconnect()
                }
            }

            // Reached only after every model has failed; if every failure was a 404, 429 or 503,
            // or a 200 with no usable part, the message is still the starting default.
            return@withContext AiSolveResult(false, null, lastErrorMessage)

        } catch (e: Exception) {
            // This outer catch covers reading the file, Base64 encoding and building the JSON,
            // none of which the per-model catch reaches.
            android.util.Log.e(TAG, "Exception calling Gemini API: ${e.message}", e)
            return@withContext AiSolveResult(false, null, "Error: ${e.localizedMessage ?: e.message}")
        }
    }

    /**
     * Asks a follow-up question based on the previous screenshot context.
     */
    suspend fun askFollowUp(
        imageFile: File,
        originalSolution: String,
        followUpQuestion: String
    ): AiSolveResult = withContext(Dispatchers.IO) {
        // The follow-up still sends the same screenshot, so the model sees the image along with
        // the earlier answer and the new question.
        val followUpPrompt = """
Previous Solution:
$originalSolution

Follow-up User Question:
$followUpQuestion

Please provide a clear and direct answer addressing the user's follow-up question.
""".trimIndent()

        // Calling back into solveQuestionFromImage reuses its key and file checks and its model
        // fallback, and its result is returned unchanged.
        solveQuestionFromImage(imageFile, followUpPrompt)
    }

    companion object {
        private const val TAG = "GeminiApiService"
        const val PREFS_NAME = "valnoren_ai_prefs"
        private const val KEY_GEMINI_API_KEY = "gemini_api_key"
        const val KEY_ENDPOINT_BASE = "gemini_endpoint_base"
        /**
         * Used whenever no endpoint base has been saved in the preferences.
         */
        private const val DEFAULT_ENDPOINT_BASE = "https://generativelanguage.googleapis.com"

        // Models tried in this order until one returns an answer
        val CANDIDATE_MODELS = listOf(
            "gemini-3.5-flash-lite",
            "gemini-3.5-flash",
            "gemini-2.5-flash",
            "gemini-flash-latest",
            "gemini-2.0-flash",
            "gemini-1.5-flash"
        )
    }
}
