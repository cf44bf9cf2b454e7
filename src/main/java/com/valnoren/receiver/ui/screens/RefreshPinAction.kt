/*
 * Wraps the view model's pin refresh as a no-argument callback object.
 */
package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ui.MainViewModel

internal class RefreshPinAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshPin()
    }
}
