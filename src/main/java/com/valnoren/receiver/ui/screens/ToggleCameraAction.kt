package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ui.MainViewModel

/**
 * Switches the camera without reading any state here.
 */
internal class ToggleCameraAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleWebcamCamera()
    }
}
