/*
 * Hides the ADB pairing dialog by clearing its flag; the typed port and code stay untouched.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

/** ADB-dialog cancel/dismiss callback. */
private class DismissAdbPairDialog(
    private val showAdbPairDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAdbPairDialog.value = false
    }
}
