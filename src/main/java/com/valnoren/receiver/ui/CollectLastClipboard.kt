/*
 * Copies every clipboard value from the service into the view model; suspends until collection
 * ends.
 */
package com.valnoren.receiver.ui

import com.valnoren.receiver.service.FileReceiverForegroundService

internal suspend fun collectLastClipboard(svc: FileReceiverForegroundService, viewModel: MainViewModel) {
    svc.lastClipboard.collect { viewModel._lastClipboard.value = it }
}
