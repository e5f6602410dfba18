/*
 * Converts each incoming track list into its distinct genre names, ordered by GenresComparator,
 * and passes that list to the wrapped collector.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map [tracks] → genres (distinct → sorted).
 */
class GenreNamesCollector(val upstream: FlowCollector<List<String>>) :
    FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        // Tracks with a null genre are skipped.
        val genres = tracks.mapNotNull { it.genre }
            .distinct()
            .sortedWith(GenresComparator())
        upstream.emit(genres)
    }
}
