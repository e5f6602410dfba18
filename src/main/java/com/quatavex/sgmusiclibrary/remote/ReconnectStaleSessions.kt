/*
 * Suspend action that, when invoked with a coroutine scope, delegates straight to the manager's
 * reconnectStale.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope

internal class ReconnectStaleSessions(
    private val manager: RemoteDeviceManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.reconnectStale()
    }
}
