package com.valnoren.receiver.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valnoren.receiver.ui.MainViewModel
import java.text.DateFormat
import java.util.Date

/**
 * Files received from the Mac, newest first; tapping one opens it.
 */
@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    val history by viewModel.transferHistory.collectAsState()

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Received Files (${history.size})", style = MaterialTheme.typography.titleMedium) }
        items(history, key = { it.id }) { record ->
            Card(Modifier.fillMaxWidth().clickable { viewModel.openFile(record) }) {
                Column(Modifier.padding(16.dp)) {
                    Text(record.fileName, fontWeight = FontWeight.Bold)
                    Text("${record.fileSize} bytes • ${record.folder} • ${DateFormat.getDateTimeInstance().format(Date(record.timestamp))}")
                }
            }
        }
    }
}
