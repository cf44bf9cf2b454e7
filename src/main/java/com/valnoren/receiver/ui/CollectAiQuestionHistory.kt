/*
 * Suspends while svc.aiQuestionHistory is collected; each emitted history replaces
 * _aiQuestionHistory.value.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

suspend fun MainViewModel.collectAiQuestionHistory(svc: FileReceiverForegroundService) {
        svc.aiQuestionHistory.collect { history ->
    _aiQuestionHistory.value = history
            }
}
