/*
 * Mirrors the service's ringing flag into the view model, suspending while the flow emits.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

internal suspend fun collectRinging(svc: FileReceiverForegroundService, viewModel: MainViewModel) {
    svc.isRinging.collect { viewModel._isRinging.value = it }
}
