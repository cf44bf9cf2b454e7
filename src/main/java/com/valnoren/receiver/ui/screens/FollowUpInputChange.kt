/*
 * Text-field change callback that writes each new value straight into the shared follow-up input
 * state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

internal class FollowUpInputChange(private val followUpInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        followUpInput.value = it
    }
}
