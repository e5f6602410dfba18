/*
 * Connects one peer session as a suspend action run with a coroutine scope, and swallows any
 * exception from the connect.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope

internal class ConnectSession(
    private val session: PeerSession,
    private val manager: RemoteDeviceManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Only Exception subtypes are caught here, and other Throwables still propagate to the
            // caller.
            session.connect()
        } catch (e: Exception) {
            // A failed connect only refreshes the published states
            manager.refreshStatesMap()
        }
    }
}
