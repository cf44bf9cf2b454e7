/*
 * Name text-field callback that copies each edit, blank included, into the shared name state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

/** Add-script name field value-change callback. */
private class NewNameChanged(
    private val newName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newName.value = value
    }
}
