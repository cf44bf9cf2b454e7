/*
 * Handles the ADB connect click: it parses the pairing port, and only with a numeric port and a
 * non-empty code does it call the view model, close the dialog and clear both fields.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

import com.valnoren.receiver.ui.MainViewModel

/** ADB-connect button click. */
internal class ConnectAdbAction(
    private val viewModel: MainViewModel,
    private val adbPairingPort: MutableState<String>,
    private val adbPairingCode: MutableState<String>,
    private val showAdbPairDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Text such as "12a" or an empty field gives null, so nothing happens.
        val port = adbPairingPort.value.trim().toIntOrNull()
        val code = adbPairingCode.value.trim()
        if (port != null && code.isNotEmpty()) {
            viewModel.connectMacAdb(port, code)
            showAdbPairDialog.value = false
            adbPairingPort.value = ""
            adbPairingCode.value = ""
        }
    }
}
