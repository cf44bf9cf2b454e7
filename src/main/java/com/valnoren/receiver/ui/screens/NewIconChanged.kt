/*
 * Icon text-field callback that copies each edit, blank included, into the shared icon state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

/** Add-script icon field value-change callback. */
private class NewIconChanged(
    private val newIcon: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newIcon.value = value
    }
}
