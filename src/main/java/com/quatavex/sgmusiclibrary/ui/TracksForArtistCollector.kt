/*
 * Narrows each emitted track list to the tracks whose artist matches the given text exactly and
 * passes it downstream, even when empty.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

class TracksForArtistCollector(
    private val downstream: FlowCollector<List<RemoteTrack>>,
    private val artist: String
) : FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(value: List<RemoteTrack>) {
        downstream.emit(value.filter { it.artist == artist })
    }
}
