package com.valnoren.receiver.ui.screens

import com.valnoren.receiver.ui.MainViewModel

/**
 * Sends the key name "Return" exactly as written; casing is passed unchanged.
 */
internal class ReturnKeyAction(private val viewModel: MainViewModel) : Function0<Unit> {
   public override operator fun invoke() {
      viewModel.sendKey("Return");
   }
}
