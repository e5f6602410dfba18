/*
 * Follows one peer session's state flow while collection runs, and refreshes the manager's states
 * map on every emitted state.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope

internal class WatchSessionState(
    private val session: PeerSession,
    private val manager: RemoteDeviceManager,
    private val peerUuid: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.state.collect { state ->
            manager.refreshStatesMap()
            // Only a CONNECTED state stamps the paired device's last-connected time, in epoch
            // milliseconds.
            if (state == PeerConnectionState.CONNECTED) {
                manager.db.pairedDeviceDao().updateLastConnected(peerUuid, System.currentTimeMillis())
            }
        }
    }
}
