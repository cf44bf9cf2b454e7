package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content for the camera switch button.
 */
internal class CameraFacingLabel(
    private val isBackCamera: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(imageVector = Icons.Default.FlipCameraAndroid, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        // The label names the camera a tap switches to, not the active one. When the back camera
        // is active it shows "Front".
        Text(if (isBackCamera.value) "Front" else "Back")
    }
}
