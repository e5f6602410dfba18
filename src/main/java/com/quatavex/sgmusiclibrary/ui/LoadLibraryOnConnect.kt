/*
 * Loads the selected peer's library on reaching CONNECTED, unless tracks are already held or a
 * load is running.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class LoadLibraryOnConnect(
    private val model: RemoteLibraryViewModel
) : FlowCollector<PeerConnectionState?> {
    override suspend fun emit(value: PeerConnectionState?) {
        if (value == PeerConnectionState.CONNECTED &&
            model._allTracks.value.isEmpty() &&
            !model._isLoading.value
        ) {
            // Without a selected peer there is nothing to load.
            val peerUuid = model._selectedPeerUuid.value ?: return
            model.loadLibrary(peerUuid)
        }
    }
}
