/*
 * Builds the item lambda for a lazy list of paired devices. Each call takes the device at the
 * given index and reads its state from the shared session map. Reading `.value` here makes the row
 * recompose when that map changes. It then passes the device, state and three remembered action
 * objects to PairedDeviceRow.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

/** Row content for one paired device in the remote devices list. */
class RemoteDevicesItemContent(
    private val items: List<PairedDeviceEntity>,
    private val remoteDeviceManager: RemoteDeviceManager,
    private val sessionStates: State<Map<String, PeerConnectionState>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws.
        val device = items[index]
        // Devices without a known session are shown as disconnected
        val state =
            sessionStates.value[device.peerDeviceUuid]
                ?: PeerConnectionState.DISCONNECTED
        // Keyed on both the manager and the device, so one action object is reused across
        // recompositions and rebuilt only when either key changes.
        val onConnect =
            remember(remoteDeviceManager, device) {
                ConnectDevice(remoteDeviceManager, device)
            }
        val onDisconnect =
            remember(remoteDeviceManager, device) {
                DisconnectDevice(remoteDeviceManager, device)
            }
        val onUnpair =
            remember(remoteDeviceManager, device) {
                UnpairDevice(remoteDeviceManager, device)
            }
        PairedDeviceRow(
            device,
            state,
            onConnect,
            onDisconnect,
            onUnpair,
        )
    }
}
