package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ui.MainViewModel

/**
 * Sends the key name "Backspace" as written; it does not touch local text.
 */
internal class BackspaceKeyAction(private val viewModel: MainViewModel) : Function0<Unit> {
   public override operator fun invoke() {
      viewModel.sendKey("Backspace");
   }
}
