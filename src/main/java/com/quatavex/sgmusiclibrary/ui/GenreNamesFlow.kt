/*
 * Wraps a track-list flow so collectors receive, per upstream emission, the genre list built by
 * GenreNamesCollector.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map [upstream] track lists → genres (distinct → sorted).
 */
class GenreNamesFlow(val upstream: Flow<List<RemoteTrack>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect call runs its own upstream collection.
        upstream.collect(GenreNamesCollector(collector))
    }
}
