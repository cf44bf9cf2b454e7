package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Icon-only content for the torch button.
 */
internal class TorchButtonLabel(
    private val isTorchOn: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Amber while the torch is on. Otherwise the icon takes the surrounding content color.
        Icon(imageVector = if (isTorchOn.value) Icons.Default.FlashOn else Icons.Default.FlashOff, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (isTorchOn.value) Color(0xFFFFB300) else LocalContentColor.current)
    }
}
