/*
 * Shows the pairing form first, then a heading and one row per paired device. Paired devices,
 * per-peer session states and pairing progress are collected from the remote device manager as
 * lifecycle-aware state. The typed code is kept here and handed to the pairing section, so it
 * outlives recomposition of that item. Leaving the screen clears any pairing result through the
 * manager.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** Pairing with a desktop's 6-digit code, and the paired devices with their state and actions. */
@Composable
fun RemoteDevicesScreen(
    remoteDeviceManager: RemoteDeviceManager,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts empty until the first emission, so the heading can briefly read "No paired devices
    // yet."
    val devices by remoteDeviceManager.pairedDevices.collectAsStateWithLifecycle(emptyList())
    val sessionStates = remoteDeviceManager.sessionStates.collectAsStateWithLifecycle()
    val pairingState = remoteDeviceManager.pairingState.collectAsStateWithLifecycle()
    // Held here rather than in the pairing section, which is rebuilt on each composition, so typed
    // digits are kept.
    val code = remember { mutableStateOf("") }
    // A pairing result is shown until the screen is left.
    DisposableEffect(remoteDeviceManager) { onDispose { remoteDeviceManager.dismissPairingResult() } }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Remote devices") },
                navigationIcon = { RemoteDevicesBackButton(onBack).invoke() },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            // A new PairDesktopSection is built on each composition; it holds no state of its own,
            // only the shared code and pairing state.
            item { PairDesktopSection(remoteDeviceManager, code, pairingState).invoke(this) }
            item {
                Text(
                    if (devices.isEmpty()) "No paired devices yet." else "Paired devices",
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Keyed by peer device uuid, so each uuid must be unique in the list, and a row keeps
            // its identity when devices come and go.
            items(devices.size, key = { devices[it].peerDeviceUuid }) { index ->
                RemoteDevicesItemContent(
                    devices, remoteDeviceManager, sessionStates,
                ).invoke(this, index)
            }
        }
    }
}

/** A paired device: its name and connection state, with Connect or Disconnect, and Unpair. */
@Composable
fun PairedDeviceRow(
    device: PairedDeviceEntity,
    state: PeerConnectionState,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onUnpair: () -> Unit,
) {
    // The name and the state text stack in a column that takes the remaining width, which pushes
    // the buttons to the end.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(device.peerName, style = MaterialTheme.typography.bodyLarge)
            Text(
                when (state) {
                    PeerConnectionState.CONNECTED -> "Connected"
                    PeerConnectionState.CONNECTING -> "Connecting…"
                    PeerConnectionState.FAILED -> "Connection failed"
                    PeerConnectionState.DISCONNECTED -> "Disconnected"
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Connecting counts as active, so a pending attempt shows Disconnect rather than a second
        // Connect; Failed and Disconnected show Connect.
        if (state == PeerConnectionState.CONNECTED || state == PeerConnectionState.CONNECTING) {
            TextButton(onClick = onDisconnect) { Text("Disconnect") }
        } else {
            TextButton(onClick = onConnect) { Text("Connect") }
        }
        TextButton(onClick = onUnpair) { Text("Unpair") }
    }
}
