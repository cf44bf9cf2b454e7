/*
 * Forwards a double trackpad click to the view model; the tap offset is ignored.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.ui.geometry.Offset
import com.valnoren.receiver.ui.MainViewModel

internal class DoubleClickAction(private val viewModel: MainViewModel) : (Offset) -> Unit {
   override fun invoke(it: Offset) {
      viewModel.sendTrackpadClick("double")
   }
}
