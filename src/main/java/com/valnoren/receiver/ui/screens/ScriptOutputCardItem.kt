/*
 * Draws the script-output row of a lazy list as a full-width card with a fixed dark background.
 * ScriptOutputContent draws its body from the running flag, the output text, the clipboard manager
 * and the copied flag.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager

/**
 * LazyColumn item showing the script output card.
 */
internal class ScriptOutputCardItem(
    private val isRunning: State<Boolean>,
    private val scriptOutput: State<String>,
    private val clipboardManager: ClipboardManager,
    private val copied: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The background color is fixed rather than taken from the theme, so it stays the same in
        // light and dark themes.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) { ScriptOutputContent(isRunning, scriptOutput, clipboardManager, copied) }
    }
}
