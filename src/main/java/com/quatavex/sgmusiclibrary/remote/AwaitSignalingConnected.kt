/*
 * waits on the signaling client's connected flow and returns its first true value, suspending for
 * as long as it reports false.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// suspend until the signaling client reports connected
internal class AwaitSignalingConnected(
    private val session: PeerSession,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return session.signalingClient.connected.first { it }
    }
}
