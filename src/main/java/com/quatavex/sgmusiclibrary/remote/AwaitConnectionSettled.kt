package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// suspend until the connection state is no longer CONNECTING
internal class AwaitConnectionSettled(
    private val session: PeerSession,
) : suspend (CoroutineScope) -> PeerConnectionState {
    override suspend fun invoke(scope: CoroutineScope): PeerConnectionState {
        // The result may be FAILED. If the current state is already settled, this returns at once.
        return session._state.first { it != PeerConnectionState.CONNECTING }
    }
}
