/*
 * Suspend action that, when invoked with a coroutine scope, delegates straight to the manager's
 * reconnectAll.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope

internal class ReconnectAllSessions(
    private val manager: RemoteDeviceManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.reconnectAll()
    }
}
