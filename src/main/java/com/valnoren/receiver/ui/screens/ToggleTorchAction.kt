package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ui.MainViewModel

/**
 * Switches the torch without checking its current state here.
 */
internal class ToggleTorchAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWebcamTorch()
    }
}
