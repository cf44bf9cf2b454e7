package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

// Drops the live stroke if the drag gesture is cancelled.
internal class PathCancel(
	private val currentPoints: SnapshotStateList<Offset>,
	private val currentPath: MutableState<Path?>
) : () -> Unit {
	/**
	 * Unlike PathEnd, nothing is added to paths, so the partial stroke is discarded.
	 */
	override fun invoke() {
		currentPath.value = null
		currentPoints.clear()
	}
}
