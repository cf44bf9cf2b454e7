package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

/**
 * Suspends while the flow runs; each emitted transfer replaces _activeTransfer.
 */
suspend fun MainViewModel.collectActiveTransfer(svc: FileReceiverForegroundService) {
        svc.activeTransfer.collect { transfer ->
    _activeTransfer.value = transfer
            }
}
