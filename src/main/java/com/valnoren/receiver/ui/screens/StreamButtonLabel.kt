package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content for the stream button. The icon and the text read the same flag, so they always agree.
 */
internal class StreamButtonLabel(
    private val isStreaming: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // No content description is given because the Text next to it already names the action.
        Icon(imageVector = if (isStreaming.value) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(if (isStreaming.value) "Stop Stream" else "Start Stream")
    }
}
