package com.valnoren.receiver.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.model.BatteryInfo
import com.valnoren.receiver.service.FileReceiverForegroundService
import com.valnoren.receiver.ui.MainViewModel

/**
 * The receiver's status and the tablet-to-Mac actions: send files, back up photos, unlock the Mac.
 */
@Composable
fun HomeScreen(viewModel: MainViewModel) {
    val isServerRunning by viewModel.isServerRunning.collectAsState()
    val serverIp by viewModel.serverIp.collectAsState()
    val activeTransfer by viewModel.activeTransfer.collectAsState()
    val lastClipboard by viewModel.lastClipboard.collectAsState()
    val tabletBattery by viewModel.tabletBattery.collectAsState()
    val macBattery by viewModel.macBattery.collectAsState()
    val isRinging by viewModel.isRinging.collectAsState()
    val outgoingTransfer by viewModel.outgoingTransfer.collectAsState()
    val backupStatus by viewModel.backupStatus.collectAsState()
    var unlockStatus by remember { mutableStateOf("") }
    var clipboardText by remember { mutableStateOf("") }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.sendFilesToMac(uris)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (isRinging) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("🔔 The Mac is ringing this tablet", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Button(onClick = { viewModel.stopTabletRinging() }) { Text("Stop") }
                }
            }
        }

        SectionCard(viewModel.deviceName) {
            Text(if (isServerRunning) "Receiver running on $serverIp:${FileReceiverForegroundService.SERVER_PORT}" else "Receiver stopped")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.startReceiver() }, enabled = !isServerRunning) { Text("Start Receiver") }
                OutlinedButton(onClick = { viewModel.stopReceiver() }, enabled = isServerRunning) { Text("Stop Receiver") }
            }
        }

        activeTransfer?.let { transfer ->
            SectionCard("Receiving ${transfer.fileName}") {
                LinearProgressIndicator(progress = { transfer.progress }, modifier = Modifier.fillMaxWidth())
                Text("${(transfer.progress * 100).toInt()}% • ${"%.1f".format(transfer.speedBytesPerSec / 1_000_000)} MB/s • ${transfer.destinationFolder}")
            }
        }

        SectionCard("Batteries") {
            Text("Tablet: ${batteryText(tabletBattery)}")
            Text("Mac: ${batteryText(macBattery)}")
        }

        SectionCard("Clipboard") {
            Text("Last synced: ${lastClipboard ?: "nothing yet"}")
            Button(onClick = { viewModel.syncClipboardNow() }) { Text("Sync Clipboard Now") }
            OutlinedTextField(value = clipboardText, onValueChange = { clipboardText = it }, label = { Text("Text for the Mac clipboard") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { viewModel.sendClipboardTextToMac(clipboardText); clipboardText = "" }, enabled = clipboardText.isNotEmpty()) { Text("Send Text to Mac") }
        }

        SectionCard("Send to Mac") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { pickFiles.launch("*/*") }) { Text("Send Files to Mac") }
                OutlinedButton(onClick = { viewModel.backupCameraPhotos() }) { Text("Back Up Camera Photos") }
                OutlinedButton(onClick = {
                    unlockStatus = "Unlocking Mac..."
                    viewModel.unlockMacBiometric { unlocked -> unlockStatus = if (unlocked) "Mac unlocked" else "Mac unlock failed" }
                }) { Text("Unlock Mac") }
            }
            outgoingTransfer?.let { outgoing ->
                LinearProgressIndicator(progress = { outgoing.progress }, modifier = Modifier.fillMaxWidth())
                Text(
                    when {
                        outgoing.error != null -> "Failed to send ${outgoing.fileName}: ${outgoing.error}"
                        outgoing.isCompleted -> "Sent ${outgoing.fileName}"
                        else -> "Sending ${outgoing.fileName} (${(outgoing.progress * 100).toInt()}%)"
                    }
                )
            }
            backupStatus?.let { Text(it) }
            if (unlockStatus.isNotEmpty()) Text(unlockStatus)
        }
    }
}

@Composable
internal fun SectionCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

private fun batteryText(battery: BatteryInfo?): String =
    battery?.let { "${it.percentage}%" + if (it.isCharging) " (charging)" else "" } ?: "unknown"
