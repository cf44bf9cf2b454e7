/*
 * Shows a screen that, while streaming is switched on and a target address is known, repeatedly
 * fetches one frame image over HTTP from the receiver port, decodes it, and displays it scaled to
 * fit. Taps on the viewport are sent through the view model as coordinates normalized to the
 * viewport. The remembered values isStreaming, currentBitmap, fps and streamError are shared
 * state: the polling effect writes them on the main thread, and the layout reads them. The effect
 * is keyed on isStreaming and targetMacIp, so flipping the button or changing the address cancels
 * the running loop and starts a new one.
 */
package com.valnoren.receiver.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnoren.receiver.service.FileSenderManager
import com.valnoren.receiver.ui.MainViewModel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun SecondScreenView(viewModel: MainViewModel) {
    // A null or empty address turns off both frame polling and tap forwarding.
    val targetMacIp by viewModel.targetMacIp.collectAsState()
    var isStreaming by remember { mutableStateOf(false) }
    var currentBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var fps by remember { mutableIntStateOf(0) }
    // Set to null after each decoded frame; otherwise it holds the latest failure text.
    var streamError by remember { mutableStateOf<String?>(null) }

    // Background loop to poll Mac screen buffer frames
    LaunchedEffect(isStreaming, targetMacIp) {
        // Returning here leaves the effect idle until one of its two keys changes and the block is
        // launched again.
        if (!isStreaming || targetMacIp.isNullOrEmpty()) return@LaunchedEffect

        // These counters are local to one launch, so counting starts from zero after each restart,
        // while fps keeps its last published value until the next full second.
        var frameCount = 0
        var lastFpsTime = System.currentTimeMillis()

        // Networking and decoding run on the IO dispatcher; every write to Compose state below
        // switches back to Main.
        withContext(Dispatchers.IO) {
            while (isActive && isStreaming) {
                try {
                    // The address is fixed for the whole loop, because a change of targetMacIp
                    // cancels this coroutine and relaunches it.
                    val url = URL("http://${targetMacIp}:${FileSenderManager.MAC_RECEIVER_PORT}/api/v1/screen/frame")
                    val connection = url.openConnection() as HttpURLConnection
                    // A stalled request throws after 2.5 s to connect or 3 s to read, and the
                    // catch branch below handles it.
                    connection.connectTimeout = 2500
                    connection.readTimeout = 3000

                    // Only status 200 is decoded; any other status sets an error and retries after
                    // just the 33 ms delay.
                    if (connection.responseCode == 200) {
                        // The whole body is read into memory; decodeByteArray returns null for
                        // data it cannot decode, and such a frame is skipped without setting an
                        // error.
                        val bitmap = connection.inputStream.use { stream ->
                            val rawBytes = stream.readBytes()
                            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
                        }
                        if (bitmap != null) {
                            withContext(Dispatchers.Main) {
                                currentBitmap = bitmap
                                streamError = null
                            }
                            // Only decoded frames are counted. For example, if the 30th frame
                            // since lastFpsTime arrives 1010 ms later, fps becomes 30 and the
                            // window restarts at that moment. During an outage no frames arrive,
                            // so fps keeps its old value.
                            frameCount++
                            val now = System.currentTimeMillis()
                            if (now - lastFpsTime >= 1000) {
                                withContext(Dispatchers.Main) {
                                    fps = frameCount
                                }
                                frameCount = 0
                                lastFpsTime = now
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            streamError = "Mac returned HTTP ${connection.responseCode}"
                        }
                    }
                    // This line is reached only when no exception was thrown above.
                    connection.disconnect()
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        streamError = "Connecting to Mac screen..."
                    }
                    // After a failure the loop waits 500 ms plus the 33 ms below, so a retry comes
                    // about every 533 ms on top of the time the request itself takes.
                    delay(500)
                }
                // The delay is added after the request time, so a request taking 50 ms gives about
                // 83 ms per frame, or roughly 12 FPS.
                delay(33) // Poll frames at ~30 FPS cap frequency (1000/33=30.3 FPS)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "🖥️ Wireless Second Screen (Sidecar)",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // The fps shown here lags by up to one counting window.
                Text(
                    text = if (isStreaming) "Streaming Mac display at $fps FPS • Touch enabled" else "Extend or mirror your MacBook display to this tablet",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Flipping this flag is the only thing in this view that starts or stops polling,
            // through the effect's keys.
            Button(
                onClick = { isStreaming = !isStreaming },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isStreaming) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            ) {
                Icon(
                    imageVector = if (isStreaming) Icons.Default.Stop else Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(if (isStreaming) "Stop Stream" else "Start Display")
            }
        }

        // Second screen viewport with tap input
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.Black)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(targetMacIp, isStreaming) {
                        // Because pointerInput is keyed on the address and the streaming flag, the
                        // tap detector restarts whenever either changes, so the check below sees
                        // current values.
                        detectTapGestures { offset ->
                            if (isStreaming && !targetMacIp.isNullOrEmpty()) {
                                // Normalize tap coords (0.0 to 1.0)
                                val normX = offset.x / size.width
                                // size is the Box's size in pixels. For example, a tap at x = 300
                                // in a 1200-pixel-wide box gives 0.25. coerceIn clamps the result
                                // to the range 0 to 1.
                                val normY = offset.y / size.height
                                // The string "click" is passed as the action name.
                                viewModel.sendScreenTouch(normX.coerceIn(0f, 1f), normY.coerceIn(0f, 1f), "click")
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // currentBitmap is never cleared when streaming stops, so the last frame stays on
                // screen and the blank state appears only before the first frame.
                if (currentBitmap != null) {
                    Image(
                        bitmap = currentBitmap!!.asImageBitmap(),
                        contentDescription = "Mac Second Display",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // Blank display state
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.LaptopMac,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.Gray
                        )
                        // The error text is visible only while no frame has been shown yet; after
                        // that, failures change only the stored value.
                        Text(
                            text = streamError ?: "Tap 'Start Display' to stream your MacBook screen",
                            color = Color.LightGray,
                            fontSize = 13.sp
                        )
                    }
                }

                // Stream stats overlay in viewport
                if (isStreaming && currentBitmap != null) {
                    // The overlay needs both an active stream and a received frame. It can
                    // therefore appear right after a restart, showing the last frame and the old
                    // fps.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(12.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color.Black.copy(alpha = 0.6f)
                    ) {
                        Text(
                            text = "⚡ $fps FPS • Touch Active",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = Color.Green,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
