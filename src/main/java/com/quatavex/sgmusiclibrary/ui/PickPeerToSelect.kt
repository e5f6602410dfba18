package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState

/**
 * Picks the peer UUID to select: prefer any currently CONNECTED peer,
 * then any CONNECTING peer, then any peer with a known connection state.
 * Returns null when no peer qualifies.
 */
internal class PickPeerToSelect :
    suspend (List<PairedDeviceEntity>, Map<String, PeerConnectionState>) -> String? {
    override suspend fun invoke(
        peers: List<PairedDeviceEntity>,
        connectionStates: Map<String, PeerConnectionState>
    ): String? {
        // Within each tier, list order decides, and peers missing from the map are never picked.
        // Example: A CONNECTING and B CONNECTED gives B; an empty list gives null.
        return peers.firstOrNull { connectionStates[it.peerDeviceUuid] == PeerConnectionState.CONNECTED }
            ?.peerDeviceUuid
            ?: peers.firstOrNull { connectionStates[it.peerDeviceUuid] == PeerConnectionState.CONNECTING }
                ?.peerDeviceUuid
            ?: peers.firstOrNull { connectionStates[it.peerDeviceUuid] != null }
                ?.peerDeviceUuid
    }
}
