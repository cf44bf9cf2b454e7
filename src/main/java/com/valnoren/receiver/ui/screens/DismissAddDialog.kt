/*
 * Hides the add-script dialog by clearing its shared flag, and touches no other state.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

/** Add-script cancel-button click. */
private class DismissAddDialog(
    private val showAddDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddDialog.value = false
    }
}
