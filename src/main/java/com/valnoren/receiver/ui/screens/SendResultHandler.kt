package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

// Updates the UI after saving the sketch on the Mac completes.
internal class SendResultHandler(
	private val isSending: MutableState<Boolean>,
	private val sketchStatus: MutableState<String>
) : (Boolean) -> Unit {
	override fun invoke(wasSuccessful: Boolean) {
		// isSending is cleared on failure too, so a failed send also ends the sending state.
		isSending.value = false
		sketchStatus.value =
			if (wasSuccessful) {
				"✓ Saved to MacBook Desktop!"
			} else {
				"Failed to send to Mac"
			}
	}
}
