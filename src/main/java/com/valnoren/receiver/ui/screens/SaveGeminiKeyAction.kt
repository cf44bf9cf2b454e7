/*
 * Saves the trimmed key text through the view model, then shows a short toast confirming the save.
 */
package com.valnoren.receiver.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valnoren.receiver.ui.MainViewModel

internal class SaveGeminiKeyAction(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val keyInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Trimming drops stray spaces from pasted keys; an empty value is still passed on.
        viewModel.saveGeminiApiKey(keyInput.value.trim())
        Toast.makeText(context, "Gemini API key saved!", Toast.LENGTH_SHORT).show()
    }
}
