package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

// Updates the UI after copying the sketch to the Mac clipboard completes.
internal class CopyResultHandler(
	private val isSending: MutableState<Boolean>,
	private val sketchStatus: MutableState<String>
) : (Boolean) -> Unit {
	override fun invoke(wasSuccessful: Boolean) {
		// isSending is cleared on failure too, so a failed copy also ends the sending state.
		isSending.value = false
		sketchStatus.value =
			if (wasSuccessful) {
				"✓ Copied to Mac Clipboard (Cmd+V)!"
			} else {
				"Failed to copy to Mac"
			}
	}
}
