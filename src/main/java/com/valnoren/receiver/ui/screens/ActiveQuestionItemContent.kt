/*
 * Builds the lazy-list item for the active question by handing ActiveQuestionCard the item, the
 * current solving flag and one callback object per action, each built from the constructor's
 * shared state, view model and context.
 */
package com.valnoren.receiver.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ui.MainViewModel

internal class ActiveQuestionItemContent(
    private val item: AiQuestionItem,
    private val isSolving: State<Boolean>,
    private val showFullImage: MutableState<Boolean>,
    private val context: Context,
    private val viewModel: MainViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Only the image toggle is wrapped in remember, so that one instance survives
        // recomposition; the other callbacks are rebuilt on every pass.
        ActiveQuestionCard(
            item = item,
            isSolving = isSolving.value,
            onToggleImage = remember { ShowFullImageToggle(showFullImage) },
            onOpenImage = ActiveQuestionOpenImage(context, item),
            onRetry = ActiveQuestionRetry(viewModel, item, context),
            onDelete = ActiveQuestionDelete(viewModel, item),
        )
    }
}
