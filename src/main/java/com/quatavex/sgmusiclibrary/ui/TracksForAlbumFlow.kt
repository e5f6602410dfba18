package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Filter [upstream] track lists to only those tracks belonging to [album]. */
class TracksForAlbumFlow(
    val upstream: Flow<List<RemoteTrack>>,
    val album: String,
) : Flow<List<RemoteTrack>> {
    /**
     * album is fixed per instance; each collect subscribes to upstream again.
     */
    override suspend fun collect(collector: FlowCollector<List<RemoteTrack>>) {
        upstream.collect(TracksForAlbumCollector(collector, album))
    }
}
