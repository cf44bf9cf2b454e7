/*
 * Forwards every transfer-history emission from the service into the view model; suspends while
 * collecting.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

internal suspend fun collectTransferHistory(svc: FileReceiverForegroundService, viewModel: MainViewModel) {
    svc.transferHistory.collect { viewModel._transferHistory.value = it }
}
