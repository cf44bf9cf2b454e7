/*
 * Wraps the follow-up input row in a full-width rounded card in the theme's surfaceVariant colour,
 * for use as one lazy-list item.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ui.MainViewModel

internal class FollowUpCardContent(
    private val followUpInput: MutableState<String>,
    private val viewModel: MainViewModel,
    private val item: AiQuestionItem,
    private val isSolving: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            // FollowUpRowContent.Content is an extension on ColumnScope. with() brings the row
            // object into scope, and the Card's content lambda supplies the ColumnScope receiver.
            // A new row object is made on each recomposition, but it holds only references to the
            // same shared state.
            with(FollowUpRowContent(followUpInput, viewModel, item, isSolving)) {
                Content()
            }
        }
    }
}
