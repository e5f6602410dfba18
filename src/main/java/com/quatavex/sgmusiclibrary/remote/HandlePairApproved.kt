/*
 * Wraps a pair-approval event as a suspend action that forwards the peer's uuid, name and token to
 * the manager.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope

internal class HandlePairApproved(
    private val manager: RemoteDeviceManager,
    private val peerUuid: String,
    private val peerName: String,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.handlePairApproved(peerUuid, peerName, token)
    }
}
