/*
 * Handles the confirm click of the add-script dialog: when name and command both hold non-blank
 * text, it sends trimmed values to the view model, with a blank icon falling back to "⚡". It then
 * resets the shared fields and closes the dialog.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

import com.valnoren.receiver.ui.MainViewModel

/** Add-script confirm-button click. */
internal class AddMacScriptOnClick(
    private val viewModel: MainViewModel,
    private val newName: MutableState<String>,
    private val newCommand: MutableState<String>,
    private val newIcon: MutableState<String>,
    private val showAddDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank input leaves every field and the dialog unchanged.
        if (newName.value.isNotBlank() && newCommand.value.isNotBlank()) {
            viewModel.createMacScript(
                newName.value.trim(),
                newCommand.value.trim(),
                newIcon.value.ifBlank { "⚡" }.trim()
            )
            newName.value = ""
            newCommand.value = ""
            newIcon.value = "⚡"
            showAddDialog.value = false
        }
    }
}
