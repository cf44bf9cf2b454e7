/*
 * Grid cell that shows one command as a fixed-height rounded card and routes its clicks to a
 * RemoteCommandOnClick built from that command and the shared dialog and last-triggered states.
 */
package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valnoren.receiver.ui.MainViewModel

@Composable
fun LazyGridItemScope.RemoteCommandsItem(
    index: Int,
    items: List<CommandUI>,
    viewModel: MainViewModel,
    showUrlDialog: MutableState<Boolean>,
    lastTriggered: MutableState<String>
) {

    // index must lie within items, or this lookup throws.
    val cmd = items[index]

    // A new click handler object is built on each recomposition.
    ElevatedCard(
        onClick = RemoteCommandOnClick(cmd, viewModel, showUrlDialog, lastTriggered),
        modifier = Modifier.fillMaxWidth().height(115.dp),
        shape = RoundedCornerShape(16.dp)
    ) {
        CommandCardContent(cmd)
    }
}
