/*
 * Callable that sends the typed URL to the view model, records it as the last triggered action,
 * then closes the dialog and clears the input; blank or whitespace-only input does nothing.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

import com.valnoren.receiver.ui.MainViewModel

internal class OpenUrlAction(private val viewModel: MainViewModel, private val urlInput: MutableState<String>, private val lastTriggered: MutableState<String>, private val showUrlDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        if (urlInput.value.isNotBlank()) {
            // Default to https when no scheme was entered
            val finalUrl = if (!urlInput.value.startsWith("http://", ignoreCase = true) && !urlInput.value.startsWith("https://", ignoreCase = true)) {
                "https://" + urlInput.value
            } else {
                urlInput.value
            }
            viewModel.openUrlOnMac(finalUrl)
            lastTriggered.value = "Open $finalUrl"
            showUrlDialog.value = false
            urlInput.value = ""
        }
    }
}
