/*
 * Sketch pad: the colour row and the width slider set the brush, and drags on the canvas add
 * strokes to a shared list. Either send button renders that list to PNG bytes with renderSketchPng
 * and passes them to the view model with a destination name and a result handler. The canvas's
 * measured size is tracked so that the PNG matches it pixel for pixel. Both buttons stay disabled
 * while a send is running or when no stroke is finished.
 */
package com.valnoren.receiver.ui.screens

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ui.MainViewModel
import java.io.ByteArrayOutputStream

/** One finished stroke: the drawn path, its colour and width, and the points it went through. */
data class DrawingPath(
    val path: Path,
    val color: Color,
    val strokeWidth: Float,
    val points: List<Offset>
)

private val SKETCH_COLORS = listOf(Color.Black, Color(0xFFD32F2F), Color(0xFF1976D2), Color(0xFF388E3C), Color(0xFFFFA000))

/**
 * A drawing canvas whose strokes go to the Mac as a PNG, saved on its Desktop or put on its clipboard.
 */
@Composable
fun SketchPadScreen(viewModel: MainViewModel) {
    /**
     * Finished strokes, kept in a state list so that the canvas and the buttons' enabled state
     * recompose when strokes are added or cleared.
     */
    val paths = remember { mutableStateListOf<DrawingPath>() }
    val currentPoints = remember { mutableStateListOf<Offset>() }
    /**
     * The stroke in progress: its points go to the drag handler, and its path goes to both the
     * drag handler and the canvas drawer.
     */
    val currentPath = remember { mutableStateOf<Path?>(null) }
    val selectedColor = remember { mutableStateOf(Color.Black) }
    val strokeWidth = remember { mutableFloatStateOf(8f) }
    /**
     * Zero until the canvas is first laid out; renderSketchPng turns a zero side into 1.
     */
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    /**
     * Set here before each send and passed, along with the status, to the result handler.
     */
    val isSending = remember { mutableStateOf(false) }
    val sketchStatus = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SKETCH_COLORS.forEach { color ->
                Box(
                    Modifier.size(32.dp).background(color, CircleShape)
                        .border(if (selectedColor.value == color) 3.dp else 1.dp, Color.Gray, CircleShape)
                        .clickable { selectedColor.value = color }
                )
            }
            Text("Width")
            // Width runs from 2 to 40 and starts at 8; renderSketchPng applies it as the Paint's
            // stroke width in bitmap pixels.
            Slider(value = strokeWidth.floatValue, onValueChange = { strokeWidth.floatValue = it }, valueRange = 2f..40f, modifier = Modifier.width(200.dp))
            // Clears only finished strokes; the in-progress points and path are left as they are.
            OutlinedButton(onClick = { paths.clear() }) { Text("Clear") }
        }
        Canvas(
            Modifier.weight(1f).fillMaxWidth().background(Color.White).border(1.dp, Color.Gray)
                .onGloballyPositioned(CanvasSizeTracker(canvasSize))
                .pointerInput(Unit) { detectSketchDrag(currentPoints, currentPath, paths, selectedColor, strokeWidth) },
            onDraw = CanvasDrawer(paths, currentPath, selectedColor, strokeWidth)
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                isSending.value = true
                viewModel.sendSketchBytesToMac(renderSketchPng(paths, canvasSize.value), "Desktop", SendResultHandler(isSending, sketchStatus))
            }, enabled = !isSending.value && paths.isNotEmpty()) { Text("Save to Mac Desktop") }
            OutlinedButton(onClick = {
                isSending.value = true
                viewModel.sendSketchBytesToMac(renderSketchPng(paths, canvasSize.value), "Clipboard", CopyResultHandler(isSending, sketchStatus))
            }, enabled = !isSending.value && paths.isNotEmpty()) { Text("Copy to Mac Clipboard") }
            Text(sketchStatus.value)
        }
    }
}

/** Draws the strokes' points on white at the canvas size and encodes them as PNG. */
internal fun renderSketchPng(paths: List<DrawingPath>, size: IntSize): ByteArray {
    // Bitmap.createBitmap rejects a zero width or height, so a canvas that has not been measured
    // yet gives a 1x1 image.
    val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    // A new ARGB_8888 bitmap starts transparent; filling it with white matches the on-screen
    // canvas background.
    canvas.drawColor(android.graphics.Color.WHITE)
    paths.forEach { stroke ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = stroke.color.toArgb()
            strokeWidth = stroke.strokeWidth
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val path = android.graphics.Path()
        // Strokes are redrawn from their recorded points, not from the Compose path. The first
        // point starts the path and each later point adds a straight segment, so points (0,0),
        // (10,0), (10,5) give two lines.
        stroke.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        canvas.drawPath(path, paint)
    }
    // PNG is lossless, so the quality value 100 has no effect; the bytes are read inside use,
    // before the stream is closed.
    return ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.toByteArray()
    }
}
