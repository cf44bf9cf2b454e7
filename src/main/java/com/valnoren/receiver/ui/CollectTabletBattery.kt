/*
 * Copies each tablet battery value the service emits into the view model's matching state.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

internal suspend fun collectTabletBattery(svc: FileReceiverForegroundService, viewModel: MainViewModel) {
    svc.tabletBattery.collect { viewModel._tabletBattery.value = it }
}
