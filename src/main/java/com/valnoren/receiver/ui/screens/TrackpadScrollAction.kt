/*
 * Turns each vertical drag delta into a scroll amount and drops horizontal motion; for example, a
 * pan.y of 10 is sent as -8.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.valnoren.receiver.ui.MainViewModel

internal class TrackpadScrollAction(private val viewModel: MainViewModel) : (PointerInputChange, Offset) -> Unit {
   override fun invoke(change: PointerInputChange, pan: Offset) {
      // Marks the change as consumed for other pointer input handlers.
      change.consume()
      // Vertical drag becomes an inverted, damped scroll amount
      viewModel.sendTrackpadScroll(-pan.y * 0.8F)
   }
}
