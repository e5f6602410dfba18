package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow

/** Maps each upstream track list to a list of strings through [ArtistNamesCollector]. */
class ArtistNamesFlow(val upstream: Flow<List<RemoteTrack>>) : Flow<List<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        upstream.collect(ArtistNamesCollector(collector))
    }
}
