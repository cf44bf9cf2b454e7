/*
 * Click callback for a history entry that asks the view model to select that question.
 */
package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ui.MainViewModel

internal class HistorySelectClick(
    private val viewModel: MainViewModel,
    private val histItem: AiQuestionItem,
) : () -> Unit {
    override fun invoke() = viewModel.selectAiQuestion(histItem)
}
