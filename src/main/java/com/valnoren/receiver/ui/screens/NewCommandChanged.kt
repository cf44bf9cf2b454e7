/*
 * Command text-field callback that copies each edit into the shared add-script command state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

/** Add-script command field value-change callback. */
private class NewCommandChanged(
    private val newCommand: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newCommand.value = value
    }
}
