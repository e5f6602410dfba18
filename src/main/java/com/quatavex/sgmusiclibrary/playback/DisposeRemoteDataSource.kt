/*
 * A suspend function object that ignores the scope it is given and calls dispose on the growing
 * temp-file data source it wraps.
 */
package com.quatavex.sgmusiclibrary.playback

import com.quatavex.sgmusiclibrary.remote.GrowingTempFileDataSource
import kotlinx.coroutines.CoroutineScope

internal class DisposeRemoteDataSource(
    private val ds: GrowingTempFileDataSource,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ds.dispose()
    }
}
