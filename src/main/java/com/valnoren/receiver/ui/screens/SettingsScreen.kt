/*
 * Settings tab: it mirrors the view model's saved Gemini key and Mac address, and keeps a separate
 * editable copy of each in local state. An edited value reaches the view model only when its save
 * button is pressed. The key actions and the battery-exemption request go through handler objects
 * built with the context, while the Mac address is saved directly with setTargetMacIp.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ui.MainViewModel

/**
 * The Gemini API key, the Mac's address and the battery-optimisation exemption.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val savedKey by viewModel.geminiApiKey.collectAsState()
    val targetMacIp by viewModel.targetMacIp.collectAsState()
    // remember has no key here, so the field is seeded once from the first savedKey collected;
    // later changes to the saved key don't overwrite what has been typed.
    val keyInput = remember { mutableStateOf(savedKey) }
    // A null address starts the field empty, and like the key field it is not reseeded when
    // targetMacIp changes.
    val macIpInput = remember { mutableStateOf(targetMacIp.orEmpty()) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard("Gemini AI Solver") {
            // Reads the saved flow, not the field, so the status only changes once a save has
            // reached the view model.
            Text(if (savedKey.isEmpty()) "No API key saved" else "API key saved")
            OutlinedTextField(value = keyInput.value, onValueChange = KeyInputChanged(keyInput), label = { Text("Gemini API Key") }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = SaveGeminiKeyAction(viewModel, context, keyInput)) { Text("Save Key") }
                OutlinedButton(onClick = OpenApiKeyPageAction(context)) { Text("Get a Free Key") }
            }
        }
        SectionCard("Mac Receiver") {
            Text("Current Mac address: ${targetMacIp ?: "unknown"}")
            OutlinedTextField(value = macIpInput.value, onValueChange = { macIpInput.value = it }, label = { Text("Mac IP Address") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { viewModel.setTargetMacIp(macIpInput.value.trim()) }) { Text("Save Mac Address") }
        }
        SectionCard("Background") {
            Text("Keep the receiver running while the screen is off")
            Button(onClick = RequestBatteryExemptionAction(context)) { Text("Disable Battery Optimisation") }
        }
    }
}
