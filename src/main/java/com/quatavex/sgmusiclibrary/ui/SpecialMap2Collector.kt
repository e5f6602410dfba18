package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/** Maps each upstream track list to its distinct albums, sorted. */
class SpecialMap2Collector(val upstream: kotlinx.coroutines.flow.FlowCollector<List<String>>) :
    kotlinx.coroutines.flow.FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        val albums = tracks.mapNotNull { it.album }
            .distinct()
            .sortedWith(RemoteLibraryViewModelAlbumsLambdaInlinedSortedByClosure5x1())
        upstream.emit(albums)
    }
}
