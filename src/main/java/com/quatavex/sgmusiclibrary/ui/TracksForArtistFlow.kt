/*
 * Cold flow of one artist's tracks: each collect subscribes to the source afresh and wraps the
 * collector in TracksForArtistCollector, so every source list arrives filtered.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TracksForArtistFlow(
    private val source: Flow<List<RemoteTrack>>,
    private val artist: String
) : Flow<List<RemoteTrack>> {
    override suspend fun collect(collector: FlowCollector<List<RemoteTrack>>) {
        source.collect(
            TracksForArtistCollector(
                downstream = collector,
                artist = artist
            )
        )
    }
}
