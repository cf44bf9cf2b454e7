package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

/**
 * Suspends while the flow runs; each emitted task replaces _activeTransfer.
 */
suspend fun MainViewModel.collectActiveTransfer(svc: FileReceiverForegroundService) {
        svc.activeTransfer.collect { task ->
    _activeTransfer.value = task
            }
}
