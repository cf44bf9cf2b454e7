/*
 * Sends the contents of the shared text field to the view model, then clears the field.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState
import com.valnoren.receiver.ui.MainViewModel

internal class SendTypedTextAction(private val viewModel: MainViewModel, private val textInput: MutableState<String>) : () -> Unit {
   override fun invoke() {
      // An empty field sends nothing.
      if (textInput.value.isNotEmpty()) {
         viewModel.sendTypedText(textInput.value)
         textInput.value = ""
      }
   }
}
