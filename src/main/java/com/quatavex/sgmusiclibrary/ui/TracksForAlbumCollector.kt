package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/** Filter [tracks] to only those belonging to [album]. */
class TracksForAlbumCollector(
    val upstream: kotlinx.coroutines.flow.FlowCollector<List<RemoteTrack>>,
    val album: String
) : kotlinx.coroutines.flow.FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        upstream.emit(tracks.filter { it.album == album })
    }
}
