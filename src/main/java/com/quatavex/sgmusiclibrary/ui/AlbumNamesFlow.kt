package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream track list to its distinct albums, sorted. */
class AlbumNamesFlow(val upstream: Flow<List<RemoteTrack>>) : Flow<List<String>> {
    /**
     * Cold flow: every collect starts a fresh collection of upstream and emits one list per
     * upstream list.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(AlbumNamesCollector(collector))
    }
}
