/*
 * Hosts the app's single activity and its two-level Compose navigation. onCreate gets one
 * MainViewModel, asks for camera, notification and media-image permissions, and then sets the
 * themed content. A bottom bar picks one of three destinations, held as an integer state. The
 * third destination adds a scrollable row of eight sub-tabs, and each sub-tab maps to a screen by
 * the same index. Every screen receives the same view model instance, which is the state they
 * share.
 */
package com.valnoren.receiver

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.valnoren.receiver.ui.MainViewModel
import com.valnoren.receiver.ui.screens.HomeScreen
import com.valnoren.receiver.ui.screens.RemoteScreen
import com.valnoren.receiver.ui.screens.AiSolverScreen
import com.valnoren.receiver.ui.screens.HistoryScreen
import com.valnoren.receiver.ui.screens.PairingScreen
import com.valnoren.receiver.ui.screens.ScriptLauncherScreen
import com.valnoren.receiver.ui.screens.SecondScreenView
import com.valnoren.receiver.ui.screens.SettingsScreen
import com.valnoren.receiver.ui.screens.SketchPadScreen
import com.valnoren.receiver.ui.screens.WebcamScreen
import com.valnoren.receiver.ui.theme.ValnoRenTheme

/**
 * The launcher activity: asks for the runtime permissions the jobs use and shows the top-level navigation.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to this activity keeps one view model instance across configuration
        // changes, so screens keep their data after a rotation.
        val viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        // This request is made each time onCreate runs, with request code 0, before the content is
        // set.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES), 0)
        setContent {
            ValnoRenTheme {
                MainNavigation(viewModel)
            }
        }
    }
}

/**
 * Home, Remote and the device and settings tabs, switched from a bottom navigation bar.
 */
@Composable
fun MainNavigation(viewModel: MainViewModel) {
    // remember keeps the choice across recompositions but not across activity recreation, so a
    // rotation returns to Home (0).
    var destination by remember { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(selected = destination == 0, onClick = { destination = 0 }, icon = { Icon(Icons.Default.Home, null) }, label = { Text("Home") })
                NavigationBarItem(selected = destination == 1, onClick = { destination = 1 }, icon = { Icon(Icons.Default.Mouse, null) }, label = { Text("Remote") })
                NavigationBarItem(selected = destination == 2, onClick = { destination = 2 }, icon = { Icon(Icons.Default.Devices, null) }, label = { Text("Devices & Settings") })
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Only 0, 1 and 2 are ever assigned, so the else branch serves only 2.
            when (destination) {
                0 -> HomeScreen(viewModel)
                1 -> RemoteScreen(viewModel)
                else -> DeviceAndSettingsScreen(viewModel)
            }
        }
    }
}

/**
 * Its sub-tab state lives inside this composable, so leaving for Home or Remote and coming back
 * resets it to the AI solver tab.
 */
@Composable
fun DeviceAndSettingsScreen(viewModel: MainViewModel) {
    // Starts on the AI solver tab
    var subTab by remember { mutableIntStateOf(1) }

    Column(modifier = Modifier.fillMaxSize()) {
        // selectedTabIndex has to stay within 0..7, the indexes of the eight Tab entries, because
        // the row uses it to place its indicator.
        ScrollableTabRow(
            selectedTabIndex = subTab,
            edgePadding = 12.dp
        ) {
            Tab(selected = subTab == 0, onClick = { subTab = 0 }, text = { Text("Pairing") })
            Tab(selected = subTab == 1, onClick = { subTab = 1 }, text = { Text("AI Solver") })
            Tab(selected = subTab == 2, onClick = { subTab = 2 }, text = { Text("Webcam") })
            Tab(selected = subTab == 3, onClick = { subTab = 3 }, text = { Text("Scripts") })
            Tab(selected = subTab == 4, onClick = { subTab = 4 }, text = { Text("Sketch Pad") })
            Tab(selected = subTab == 5, onClick = { subTab = 5 }, text = { Text("Second Screen") })
            Tab(selected = subTab == 6, onClick = { subTab = 6 }, text = { Text("History") })
            Tab(selected = subTab == 7, onClick = { subTab = 7 }, text = { Text("Settings") })
        }

        // The indexes here must match the Tab order above. For example, index 5 both highlights
        // "Second Screen" and shows SecondScreenView. The else branch shows nothing, but subTab is
        // only ever set to 0..7.
        when (subTab) {
            0 -> PairingScreen(viewModel)
            1 -> AiSolverScreen(viewModel)
            2 -> WebcamScreen(viewModel)
            3 -> ScriptLauncherScreen(viewModel)
            4 -> SketchPadScreen(viewModel)
            5 -> SecondScreenView(viewModel)
            6 -> HistoryScreen(viewModel)
            7 -> SettingsScreen(viewModel)
            else -> {}
        }
    }
}
