/*
 * Narrows each emitted track list to the tracks whose genre matches the given text exactly and
 * passes it downstream, even when empty.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

class TracksForGenreCollector(
    private val downstream: FlowCollector<List<RemoteTrack>>,
    private val genre: String
) : FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(value: List<RemoteTrack>) {
        downstream.emit(value.filter { it.genre == genre })
    }
}
