/*
 * Shows a scrolling screen of cards: the target IP, the ADB connection, a scripts header, one row
 * per saved script and the script output. It also hosts two dialogs, one for adding a script and
 * one for ADB pairing. Values from the view model are collected as Compose state, so each new
 * emission recomposes the parts that read it. Dialog visibility and form text live in local
 * remembered state. The cards and dialog buttons change that state through callbacks. A one-time
 * effect asks the view model to fetch the script list when the screen first enters composition.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnoren.receiver.ui.MainViewModel

@Composable
fun ScriptLauncherScreen(viewModel: MainViewModel) {
    // Each collectAsState keeps a subscription to its view-model flow only while this screen is
    // composed, and it reports the flow's current value on the first frame.
    val macScripts by viewModel.macScripts.collectAsState()
    val scriptOutput by viewModel.scriptOutput.collectAsState()
    val isRunning by viewModel.isRunningScript.collectAsState()
    val targetMacIp by viewModel.targetMacIp.collectAsState()
    val adbStatus by viewModel.adbStatus.collectAsState()
    val isAdbConnecting by viewModel.isAdbConnecting.collectAsState()

    // Cancel and dismiss only clear this flag, so text typed into the add form is still there when
    // the dialog is opened again.
    var showAddDialog by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newCommand by remember { mutableStateOf("") }
    // The icon field starts prefilled with a default emoji. The confirm button never checks this
    // field, so an empty icon can still be submitted.
    var newIcon by remember { mutableStateOf("⚡") }

    // The pairing inputs also persist across openings of the dialog, because closing it only
    // resets showAdbPairDialog.
    var showAdbPairDialog by remember { mutableStateOf(false) }
    var adbPairingPort by remember { mutableStateOf("") }
    var adbPairingCode by remember { mutableStateOf("") }

    val clipboardManager = LocalClipboardManager.current
    // The MutableState object itself is passed down rather than its value, so the output card can
    // both read and set it. Remembering it here keeps it alive when the lazy output item scrolls
    // off screen and is disposed.
    val copied = remember { mutableStateOf(false) }

    // The Unit key runs the fetch once per entry into composition, not on every recomposition.
    // Leaving the screen and coming back fetches again.
    LaunchedEffect(Unit) {
        viewModel.fetchMacScripts()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            TargetMacIpCard(targetMacIp)
        }

        item {
            AdbConnectionCard(
                viewModel = viewModel,
                isAdbConnecting = isAdbConnecting,
                onPairDeviceClick = { showAdbPairDialog = true },
                adbStatus = adbStatus
            )
        }

        item {
            MacScriptsHeader(
                macScripts = macScripts,
                viewModel = viewModel,
                onAddScriptClick = { showAddDialog = true }
            )
        }

        // Rows are created by count and index with no key, so each row's identity is its position.
        // Inserting or removing a script shifts any per-row state to a neighbour.
        items(macScripts.size) { index ->
            val script = macScripts[index]
            MacScriptRow(
                script = script,
                viewModel = viewModel,
                isRunning = isRunning
            )
        }

        // The output card is the final list item, so a long script list pushes it below the fold.
        item {
            ScriptOutputCard(
                isRunning = isRunning,
                scriptOutput = scriptOutput,
                clipboardManager = clipboardManager,
                copied = copied
            )
        }
    }

    if (showAddDialog) {
        // Confirm is enabled only when both name and command are non-blank. For example, a name of
        // three spaces keeps it disabled. addScript gets a setter lambda because a delegated local
        // var cannot be passed by reference.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { Text("Add New Mac Script") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text("Script Name") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newCommand,
                        onValueChange = { newCommand = it },
                        label = { Text("Mac Terminal Command") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Any text is accepted here. The label's examples are hints only.
                    OutlinedTextField(
                        value = newIcon,
                        onValueChange = { newIcon = it },
                        label = { Text("Icon Emoji (e.g. ⚡, ▶️, 📝)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        addScript(
                            viewModel = viewModel,
                            newName = newName,
                            newCommand = newCommand,
                            newIcon = newIcon,
                            showAddDialog = { showAddDialog = it }
                        )
                    },
                    enabled = newName.isNotBlank() && newCommand.isNotBlank()
                ) {
                    Text("Add Script")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddDialog = false }) { Text("Cancel") }
            }
        )
    }

    // Like the add dialog, Pair Now needs both fields non-blank, and pairAdbDevice gets a setter
    // for the flag instead of the flag itself.
    if (showAdbPairDialog) {
        AlertDialog(
            onDismissRequest = { showAdbPairDialog = false },
            title = { Text("ADB Pair with Device") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("On your phone/tablet, open Developer Options > Wireless Debugging > 'Pair device with pairing code'. Enter the details below:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // The port is kept and passed on as a raw string. Nothing here checks that it
                    // is numeric or within port range.
                    OutlinedTextField(
                        value = adbPairingPort,
                        onValueChange = { adbPairingPort = it },
                        label = { Text("Pairing Port (e.g. 37123)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The six-digit length named in the label is not enforced by this field or by
                    // the enabled check.
                    OutlinedTextField(
                        value = adbPairingCode,
                        onValueChange = { adbPairingCode = it },
                        label = { Text("6-digit pairing code") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        pairAdbDevice(
                            viewModel = viewModel,
                            adbPairingPort = adbPairingPort,
                            adbPairingCode = adbPairingCode,
                            showAdbPairDialog = { showAdbPairDialog = it }
                        )
                    },
                    enabled = adbPairingPort.isNotBlank() && adbPairingCode.isNotBlank()
                ) {
                    Text("Pair Now")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAdbPairDialog = false }) { Text("Cancel") }
            }
        )
    }
}
