/*
 * Turns each drag delta into a scaled pointer move for the view model; for example, a pan of (10,
 * -5) is sent as (16, -8).
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.valnoren.receiver.ui.MainViewModel

internal class TrackpadMoveAction(private val viewModel: MainViewModel) : (PointerInputChange, Offset) -> Unit {
   override fun invoke(change: PointerInputChange, pan: Offset) {
      // Marks the change as consumed for other pointer input handlers.
      change.consume()
      // Drag distance is amplified into pointer movement
      viewModel.sendTrackpadMove(pan.x * 1.6F, pan.y * 1.6F)
   }
}
