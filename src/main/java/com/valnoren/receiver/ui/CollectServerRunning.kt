package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

/**
 * Suspends while svc.serverRunning is collected; each emitted value is copied into
 * _isServerRunning.value.
 */
suspend fun MainViewModel.collectServerRunning(svc: FileReceiverForegroundService) {
        svc.serverRunning.collect { running ->
    _isServerRunning.value = running
            }
}
