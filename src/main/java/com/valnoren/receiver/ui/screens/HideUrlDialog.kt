/*
 * Callable that closes the URL dialog by clearing its shared visibility flag.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

internal class HideUrlDialog(private val showUrlDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUrlDialog.value = false
    }
}
