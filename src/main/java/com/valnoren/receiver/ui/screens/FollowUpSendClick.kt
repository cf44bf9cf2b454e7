/*
 * Send action for a follow-up: hands the typed text to the view model, then empties the shared
 * input.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ui.MainViewModel

internal class FollowUpSendClick(
    private val viewModel: MainViewModel,
    private val item: AiQuestionItem,
    private val followUpInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only text is ignored, and the input is left untouched.
        if (followUpInput.value.isNotBlank()) {
            viewModel.askAiFollowUp(item, followUpInput.value)
            followUpInput.value = ""
        }
    }
}
