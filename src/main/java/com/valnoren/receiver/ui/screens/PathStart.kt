/*
 * Begins a stroke with a fresh Path anchored at the first touch and a point list holding only that
 * point.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

// Starts a new stroke at the initial touch point.
internal class PathStart(
	private val currentPoints: SnapshotStateList<Offset>,
	private val currentPath: MutableState<Path?>
) : (Offset) -> Unit {
	override fun invoke(touchAt: Offset) {
		val path = Path()
		path.moveTo(touchAt.x, touchAt.y)
		currentPath.value = path
		// Clearing first drops leftover points, so the list starts at the Path's origin.
		currentPoints.clear()
		currentPoints.add(touchAt)
	}
}
