package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

/**
 * Suspends while svc.serverIp is collected, writing each emitted value into _serverIp.value.
 */
suspend fun MainViewModel.collectServerIp(svc: FileReceiverForegroundService) {
        svc.serverIp.collect { ip ->
    _serverIp.value = ip
            }
}
