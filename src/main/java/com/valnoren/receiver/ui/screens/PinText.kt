/*
 * Shows the current pin in large monospace text. Reading the state's value during composition
 * makes the text recompose whenever the pin changes.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PinText(activePin: State<String>) {
    val pinDisplay = activePin.value
    // A six-character pin such as 482915 is split into two groups, shown as "482  915" with two
    // spaces. Any other length, including an empty string, is shown unchanged.
    val formatted = if (pinDisplay.length == 6) {
        "${pinDisplay.substring(0, 3)}  ${pinDisplay.substring(3, 6)}"
    } else {
        pinDisplay
    }

    Text(
        text = formatted,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 36.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 4.sp
    )
}
