package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream track list to a list of strings through [ArtistNamesCollector]. */
class ArtistNamesFlow(val upstream: Flow<List<RemoteTrack>>) : Flow<List<String>> {
    /**
     * Every collect subscribes to upstream again, wrapping the collector in ArtistNamesCollector.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(ArtistNamesCollector(collector))
    }
}
