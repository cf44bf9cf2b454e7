/*
 * Mirrors each AI-question value the service emits into the view model, suspending while
 * collecting.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

internal suspend fun collectCurrentAiQuestion(svc: FileReceiverForegroundService, viewModel: MainViewModel) {
    svc.currentAiQuestion.collect { viewModel._currentAiQuestion.value = it }
}
