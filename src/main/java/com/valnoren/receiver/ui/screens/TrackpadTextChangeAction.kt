/*
 * Copies each edited value into the shared text state that SendTypedTextAction later reads and
 * clears.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.runtime.MutableState

internal class TrackpadTextChangeAction(private val textInput: MutableState<String>) : (String) -> Unit {
   override fun invoke(value: String) {
      textInput.value = value
   }
}
