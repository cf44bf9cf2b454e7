/*
 * Forwards each Mac battery value from the service into the view model's state.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

internal suspend fun collectMacBattery(svc: FileReceiverForegroundService, viewModel: MainViewModel) {
    svc.macBattery.collect { viewModel._macBattery.value = it }
}
