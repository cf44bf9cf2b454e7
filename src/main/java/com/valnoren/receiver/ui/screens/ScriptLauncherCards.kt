package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ui.MainViewModel

@Composable
internal fun TargetMacIpCard(targetMacIp: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("Target Mac", style = MaterialTheme.typography.titleMedium)
            Text(targetMacIp ?: "Not detected yet: set it in Settings", fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
internal fun AdbConnectionCard(
    viewModel: MainViewModel,
    isAdbConnecting: Boolean,
    onPairDeviceClick: () -> Unit,
    adbStatus: String
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Mac ADB Connection", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { viewModel.connectMacAdb() }, enabled = !isAdbConnecting) { Text("Connect ADB") }
                OutlinedButton(onClick = onPairDeviceClick, enabled = !isAdbConnecting) { Text("Pair Device") }
                if (isAdbConnecting) CircularProgressIndicator(Modifier.size(20.dp))
            }
            if (adbStatus.isNotEmpty()) Text(adbStatus)
        }
    }
}

@Composable
internal fun MacScriptsHeader(
    macScripts: List<MainViewModel.MacScriptItem>,
    viewModel: MainViewModel,
    onAddScriptClick: () -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Mac Scripts (${macScripts.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = { viewModel.fetchMacScripts() }) { Text("Refresh") }
        Button(onClick = onAddScriptClick) { Text("Add Script") }
    }
}

@Composable
internal fun LazyItemScope.MacScriptRow(
    script: MainViewModel.MacScriptItem,
    viewModel: MainViewModel,
    isRunning: Boolean
) {
    with(MacScriptItemCard(listOf(script), viewModel, rememberUpdatedState(isRunning))) { Content(0) }
}

@Composable
internal fun ColumnScope.MacScriptItemContent(
    item: MainViewModel.MacScriptItem,
    viewModel: MainViewModel,
    isRunning: State<Boolean>
) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(item.icon, Modifier.padding(end = 12.dp), style = MaterialTheme.typography.headlineSmall)
        Column(Modifier.weight(1f)) {
            Text(item.name, fontWeight = FontWeight.Bold)
            Text(item.command, fontFamily = FontFamily.Monospace, maxLines = 1)
        }
        Button(onClick = { viewModel.runMacScript(item.id) }, enabled = !isRunning.value) { Text("Run") }
    }
}

@Composable
internal fun LazyItemScope.ScriptOutputCard(
    isRunning: Boolean,
    scriptOutput: String,
    clipboardManager: ClipboardManager,
    copied: MutableState<Boolean>
) {
    with(ScriptOutputCardItem(rememberUpdatedState(isRunning), rememberUpdatedState(scriptOutput), clipboardManager, copied)) { Content() }
}

@Composable
internal fun ColumnScope.ScriptOutputContent(
    isRunning: State<Boolean>,
    scriptOutput: State<String>,
    clipboardManager: ClipboardManager,
    copied: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Output", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
            if (isRunning.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
            TextButton(onClick = {
                clipboardManager.setText(AnnotatedString(scriptOutput.value))
                copied.value = true
            }, enabled = scriptOutput.value.isNotEmpty()) { Text(if (copied.value) "Copied" else "Copy", color = Color(0xFF90CAF9)) }
        }
        Text(scriptOutput.value.ifEmpty { "Run a script to see its output" }, color = Color(0xFFE0E0E0), fontFamily = FontFamily.Monospace)
    }
}

/** The add dialog's confirm, through AddMacScriptOnClick's rule: blank name or command adds nothing. */
internal fun addScript(
    viewModel: MainViewModel,
    newName: String,
    newCommand: String,
    newIcon: String,
    showAddDialog: (Boolean) -> Unit
) {
    val dialogOpen = mutableStateOf(true)
    AddMacScriptOnClick(viewModel, mutableStateOf(newName), mutableStateOf(newCommand), mutableStateOf(newIcon), dialogOpen)()
    showAddDialog(dialogOpen.value)
}

/** The pairing dialog's confirm, through ConnectAdbAction's rule: a port that is not a number pairs nothing. */
internal fun pairAdbDevice(
    viewModel: MainViewModel,
    adbPairingPort: String,
    adbPairingCode: String,
    showAdbPairDialog: (Boolean) -> Unit
) {
    val dialogOpen = mutableStateOf(true)
    ConnectAdbAction(viewModel, mutableStateOf(adbPairingPort), mutableStateOf(adbPairingCode), dialogOpen)()
    showAdbPairDialog(dialogOpen.value)
}
