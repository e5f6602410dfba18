package com.quatavex.sgmusiclibrary.playback

import com.quatavex.sgmusiclibrary.remote.GrowingTempFileDataSource
import kotlinx.coroutines.CoroutineScope

internal class PlaybackServiceOnDestroyClosure1x1(
    private val ds: GrowingTempFileDataSource,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ds.dispose()
    }
}
