package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CoroutineScope

internal class RemoteDeviceManagerLifecycleObserverOnStartClosure1x1(
    private val manager: RemoteDeviceManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.reconnectStale()
    }
}
