package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream track list to its distinct albums, sorted. */
class AlbumNamesCollector(val upstream: FlowCollector<List<String>>) :
    FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        // Null albums are dropped. distinct is case-sensitive, so "Live" and "live" both stay.
        val albums = tracks.mapNotNull { it.album }
            .distinct()
            .sortedWith(AlbumsComparator())
        upstream.emit(albums)
    }
}
