/*
 * Callable that writes each new text value into the shared URL input state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateUrlInput(private val urlInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        urlInput.value = it
    }
}
