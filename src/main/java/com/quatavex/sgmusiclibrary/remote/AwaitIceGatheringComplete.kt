/*
 * wraps a deferred shared with the connection observer as a suspend function, so callers can wait
 * for ICE gathering to finish.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// suspend until onIceGatheringChange(COMPLETE) fires
internal class AwaitIceGatheringComplete(
    private val iceGatheringComplete: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // returns at once if the deferred is already completed; the scope argument is not used.
        iceGatheringComplete.await()
    }
}
