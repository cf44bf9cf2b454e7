/*
 * Draws the sketch onto a Compose canvas: every committed DrawingPath in list order, then the
 * in-progress stroke on top. Every stroke gets a round cap and join, so line ends and corners look
 * smooth. The draw call reads the shared state, so Compose redraws when paths, the live Path, the
 * color or the width change.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Renders committed paths plus the currently active stroke.
internal class CanvasDrawer(
	private val paths: SnapshotStateList<DrawingPath>,
	private val currentPath: MutableState<Path?>,
	private val selectedColor: MutableState<Color>,
	private val strokeWidth: MutableFloatState
) : (DrawScope) -> Unit {
	override fun invoke(canvas: DrawScope) {
		// Committed strokes use the color and width stored with them, so changing the selection
		// later does not restyle them; newer entries paint over older ones.
		paths.forEach { drawPath ->
			canvas.drawPath(
				path = drawPath.path,
				color = drawPath.color,
				style = Stroke(
					width = drawPath.strokeWidth,
					cap = StrokeCap.Round,
					join = StrokeJoin.Round
				)
			)
		}

		// Read once into a local so the null check and the draw use the same Path.
		val currentPathSnapshot = currentPath.value
		if (currentPathSnapshot != null) {
			// The live stroke follows the current selection, so changing color or width mid-stroke
			// restyles it until it is committed.
			canvas.drawPath(
				path = currentPathSnapshot,
				color = selectedColor.value,
				style = Stroke(
					width = strokeWidth.floatValue,
					cap = StrokeCap.Round,
					join = StrokeJoin.Round
				)
			)
		}
	}
}
