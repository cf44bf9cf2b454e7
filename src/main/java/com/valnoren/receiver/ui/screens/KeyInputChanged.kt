/*
 * Text-field change callback that writes each new value straight into the shared key-input state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

internal class KeyInputChanged(
    private val keyInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        keyInput.value = value
    }
}
