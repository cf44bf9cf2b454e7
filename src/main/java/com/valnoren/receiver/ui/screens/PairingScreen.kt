package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valnoren.receiver.ui.MainViewModel

/**
 * The PIN and QR code a Mac pairs with, and the paired devices with their revoke buttons.
 */
@Composable
fun PairingScreen(viewModel: MainViewModel) {
    val activePin = viewModel.activePin.collectAsState()
    val pairedDevices by viewModel.pairedDevices.collectAsState()
    val serverIp by viewModel.serverIp.collectAsState()

    // Devices paired through the server while another screen was shown appear on entry.
    LaunchedEffect(Unit) { viewModel.loadPairedDevices() }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Pair ${viewModel.deviceName} with your Mac", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                        Text("Enter this PIN on the Mac, or scan the code", color = MaterialTheme.colorScheme.onPrimaryContainer)
                        PinText(activePin)
                        Button(onClick = RefreshPinAction(viewModel)) { Text("New PIN") }
                    }
                    QrCode(remember(serverIp, activePin.value) { viewModel.getQrCodePayload() })
                }
            }
        }
        item { Text("Paired Devices (${pairedDevices.size})", style = MaterialTheme.typography.titleMedium) }
        items(pairedDevices, key = { it.deviceId }) { device ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(device.deviceName, Modifier.weight(1f))
                    OutlinedButton(onClick = RevokeDeviceAction(viewModel, device)) { Text("Revoke") }
                }
            }
        }
    }
}

/** Draws the payload as a QR code, one dark square per set module. */
@Composable
private fun QrCode(payload: String) {
    val matrix = remember(payload) { QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(200.dp).background(Color.White).padding(8.dp)) {
        val module = size.width / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * module, y * module), Size(module, module))
        }
    }
}
