/*
 * Renders one saved-script row of a lazy list. The index selects an item from the list captured at
 * construction, and that item is drawn in a full-width card with the theme surface color.
 * MacScriptItemContent draws the body, given the view model and the running flag.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.valnoren.receiver.ui.MainViewModel

/**
 * LazyListScope.items item content for a saved Mac-script card.
 */
internal class MacScriptItemCard(
    private val items: List<MainViewModel.MacScriptItem>,
    private val viewModel: MainViewModel,
    private val isRunning: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be valid for the list captured here, so the list must match the one the
        // lazy list was built from.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) { MacScriptItemContent(item, viewModel, isRunning) }
    }
}
