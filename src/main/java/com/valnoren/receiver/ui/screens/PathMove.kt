/*
 * Extends the live stroke on each drag movement to the pointer's absolute position; the drag delta
 * is not used.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerInputChange

// Grows the live stroke and records every touched point.
internal class PathMove(
	private val currentPoints: SnapshotStateList<Offset>,
	private val currentPath: MutableState<Path?>
) : (PointerInputChange, Offset) -> Unit {
	override fun invoke(change: PointerInputChange, dragAmount: Offset) {
		// Consuming the change marks the event as handled for other pointer handlers.
		change.consume()
		val path = currentPath.value
		if (path != null) {
			path.lineTo(change.position.x, change.position.y)
		}
		// The point is appended whether or not a path is active.
		currentPoints.add(change.position)
	}
}
