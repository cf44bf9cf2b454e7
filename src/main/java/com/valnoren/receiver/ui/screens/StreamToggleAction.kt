package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.State
import com.valnoren.receiver.ui.MainViewModel

internal class StreamToggleAction(
    private val viewModel: MainViewModel,
    private val isStreaming: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is read at click time, so the action follows the current state.
        if (isStreaming.value) {
            viewModel.stopWebcam()
        } else {
            viewModel.startWebcam()
        }
    }
}
