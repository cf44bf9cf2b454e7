/*
 * Renders one history row by index, pairing the question with a click callback that selects it.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ui.MainViewModel

internal class HistoryItemContent(
    private val items: List<*>,
    private val viewModel: MainViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every element must be an AiQuestionItem, because any other element makes this cast throw
        // ClassCastException.
        val item = items[index] as AiQuestionItem
        HistoryQuestionItem(
            item = item,
            onClick = HistorySelectClick(viewModel, item),
        )
    }
}
