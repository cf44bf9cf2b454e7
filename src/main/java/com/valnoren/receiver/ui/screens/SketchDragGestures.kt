/*
 * Routes a canvas's drag gestures through the stroke callbacks: PathStart, then PathMove
 * repeatedly, then PathEnd or PathCancel. All four share currentPoints and currentPath; only
 * PathEnd also reads the selection and writes paths.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerInputScope

// Hands live drag events off to the four stroke-lifecycle callbacks.
internal suspend fun PointerInputScope.detectSketchDrag(
    currentPoints: SnapshotStateList<Offset>,
    currentPath: MutableState<Path?>,
    paths: SnapshotStateList<DrawingPath>,
    selectedColor: MutableState<Color>,
    strokeWidth: MutableFloatState,
) {
    // Arguments are positional in detectDragGestures' order of start, end, cancel, then drag, so
    // reordering them would wire the wrong callback to each event.
    detectDragGestures(
        PathStart(currentPoints, currentPath),
        PathEnd(currentPoints, currentPath, paths, selectedColor, strokeWidth),
        PathCancel(currentPoints, currentPath),
        PathMove(currentPoints, currentPath),
    )
}
