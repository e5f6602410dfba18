package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/**
 * Map [tracks] → genres (distinct → sorted).
 */
class GenreNamesCollector(val upstream: kotlinx.coroutines.flow.FlowCollector<List<String>>) :
    kotlinx.coroutines.flow.FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        val genres = tracks.mapNotNull { it.genre }
            .distinct()
            .sortedWith(GenresComparator())
        upstream.emit(genres)
    }
}
