/*
 * Finishes a drag by turning the live Path and its recorded points into a DrawingPath that freezes
 * the color and width selected at that moment.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

// Commits the finished stroke into the completed paths list and clears live drawing state.
internal class PathEnd(
	private val currentPoints: SnapshotStateList<Offset>,
	private val currentPath: MutableState<Path?>,
	private val paths: SnapshotStateList<DrawingPath>,
	private val selectedColor: MutableState<Color>,
	private val strokeWidth: MutableFloatState
) : () -> Unit {
	override fun invoke() {
		val path = currentPath.value
		if (path != null) {
			// toList copies the points, so the clear below does not empty the stored stroke.
			paths.add(
				DrawingPath(
					path = path,
					color = selectedColor.value,
					strokeWidth = strokeWidth.floatValue,
					points = currentPoints.toList()
				)
			)
		}
		// Live state is reset even when no path was active, so the next stroke always starts
		// clean.
		currentPath.value = null
		currentPoints.clear()
	}
}
