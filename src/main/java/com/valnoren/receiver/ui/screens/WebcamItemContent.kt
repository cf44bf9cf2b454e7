package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Card for the webcam list item. The State holders are kept, not their values, so each
 * recomposition reads the current streaming flag and frame rate.
 */
internal class WebcamItemContent(
    private val isStreaming: State<Boolean>,
    private val fps: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // While streaming, the container switches to a fixed dark blue that ignores the theme.
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = if (isStreaming.value) Color(0xFF1E3A8A) else MaterialTheme.colorScheme.primaryContainer), content = { WebcamCardContent(isStreaming, fps)(this) })
    }
}
