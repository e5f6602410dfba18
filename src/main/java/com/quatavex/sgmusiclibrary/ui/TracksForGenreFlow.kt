/*
 * Cold flow of one genre's tracks: each collect subscribes to the source afresh and wraps the
 * collector in TracksForGenreCollector, so every source list arrives filtered.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TracksForGenreFlow(
    private val source: Flow<List<RemoteTrack>>,
    private val genre: String
) : Flow<List<RemoteTrack>> {
    override suspend fun collect(collector: FlowCollector<List<RemoteTrack>>) {
        source.collect(
            TracksForGenreCollector(
                downstream = collector,
                genre = genre
            )
        )
    }
}
