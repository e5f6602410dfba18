package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.PeerConnectionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Emits the connection-state of the given peer from the live session
 * state map, or null if there is no selected peer (or it has no
 * recorded state).
 */
class SelectedPeerState(
    private val model: RemoteLibraryViewModel
) : suspend (FlowCollector<PeerConnectionState?>, String?) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<PeerConnectionState?>,
        peerDeviceUuid: String?
    ) {
        // emitAll keeps forwarding sessionStates until that flow ends or this call is cancelled. A
        // peer with no entry yields null, and no peer emits a single null.
        collector.emitAll(
            if (peerDeviceUuid != null) {
                model.remoteManager.sessionStates.map { states -> states[peerDeviceUuid] }
            } else {
                flowOf(null)
            }
        )
    }
}
