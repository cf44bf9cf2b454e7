/*
 * Lays out the follow-up input row as a text field that takes the spare width, with a send button
 * beside it. Both read and write the same followUpInput state, so typing changes the button's
 * enabled flag, and a send clears the field on the next recomposition.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ai.AiQuestionItem
import com.valnoren.receiver.ui.MainViewModel

internal class FollowUpRowContent(
    private val followUpInput: MutableState<String>,
    private val viewModel: MainViewModel,
    private val item: AiQuestionItem,
    private val isSolving: State<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = followUpInput.value,
                onValueChange = FollowUpInputChange(followUpInput),
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask a follow-up...") },
                maxLines = 2,
                shape = RoundedCornerShape(12.dp),
            )

            Spacer(modifier = Modifier.width(8.dp))

            IconButton(
                onClick = FollowUpSendClick(viewModel, item, followUpInput),
                enabled = followUpInput.value.isNotBlank() && !isSolving.value,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "Send",
                )
            }
        }
    }
}
