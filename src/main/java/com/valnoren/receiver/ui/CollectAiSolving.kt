package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

/**
 * Suspends while svc.isAiSolving is collected; each emitted value overwrites _isAiSolving.value,
 * latest winning.
 */
suspend fun MainViewModel.collectAiSolving(svc: FileReceiverForegroundService) {
        svc.isAiSolving.collect { solving ->
    _isAiSolving.value = solving
            }
}
