/*
 * Webcam tab: four view-model flows are collected into State objects and passed as State to small
 * invokable helpers. Those helpers build the status card, the button labels and the click actions.
 * The card sits in one lazy item, and the stream, camera and torch buttons share a row in a second
 * item.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ui.MainViewModel

/**
 * The tablet camera as the Mac's webcam: its state card and the stream, camera and torch buttons.
 */
@Composable
fun WebcamScreen(viewModel: MainViewModel) {
    val isStreaming = viewModel.isWebcamStreaming.collectAsState()
    val isBackCamera = viewModel.isWebcamBackCamera.collectAsState()
    val isTorchOn = viewModel.isWebcamTorchOn.collectAsState()
    val fps = viewModel.webcamFps.collectAsState()

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { WebcamItemContent(isStreaming, fps)(this) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The toggle action receives the streaming State object itself, along with the
                // view model.
                Button(onClick = StreamToggleAction(viewModel, isStreaming)) { StreamButtonLabel(isStreaming)(this) }
                OutlinedButton(onClick = ToggleCameraAction(viewModel)) { CameraFacingLabel(isBackCamera)(this) }
                OutlinedButton(onClick = ToggleTorchAction(viewModel)) {
                    TorchButtonLabel(isTorchOn)(this)
                    // Follows the torch label, which is why it has a leading space.
                    Text(" Torch")
                }
            }
        }
    }
}

/** The webcam card's text, light on the streaming card's dark blue. */
internal class WebcamCardContent(
    private val isStreaming: State<Boolean>,
    private val fps: State<Int>,
) {
    /**
     * Invoking an instance runs it as a composable; because isStreaming and fps are read inside
     * it, the text recomposes whenever either changes.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // White while streaming, for contrast on the dark card; otherwise the surrounding content
        // colour is used.
        val textColor = if (isStreaming.value) Color.White else LocalContentColor.current
        Text("📷 Tablet Webcam", Modifier.padding(start = 16.dp, top = 16.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = textColor)
        // The frame rate appears only while streaming, so fps 15 gives "Streaming to your Mac at
        // 15 FPS".
        Text(
            if (isStreaming.value) "Streaming to your Mac at ${fps.value} FPS" else "Not streaming",
            Modifier.padding(start = 16.dp, bottom = 16.dp),
            color = textColor
        )
    }
}
