/*
 * Forwards a Space key press to the view model when invoked.
 */
package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ui.MainViewModel

internal class SpaceKeyAction(private val viewModel: MainViewModel) : () -> Unit {
   override fun invoke() {
      viewModel.sendKey("Space")
   }
}
