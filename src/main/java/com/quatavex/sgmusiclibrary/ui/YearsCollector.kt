/*
 * Forwards, for each incoming track list, its distinct non-null years in descending order to the
 * wrapped collector.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map [tracks] → years (distinct → sorted descending).
 */
class YearsCollector(val upstream: FlowCollector<List<String>>) :
    FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        // Years are compared as strings, so "2021" comes before "1999".
        val years = tracks.mapNotNull { it.year }
            .distinct()
            .sortedDescending()
        upstream.emit(years)
    }
}
