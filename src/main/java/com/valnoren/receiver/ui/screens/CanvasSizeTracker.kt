/*
 * Copies the canvas's laid-out pixel size into shared state whenever layout reports it.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

// Stores the laid-out canvas size once it is non-empty.
internal class CanvasSizeTracker(
	private val canvasSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
	override fun invoke(coordinates: LayoutCoordinates) {
		// Reports with zero width or height are skipped, so the last valid size is kept.
		if (coordinates.size.width > 0 && coordinates.size.height > 0) {
			canvasSize.value = coordinates.size
		}
	}
}
