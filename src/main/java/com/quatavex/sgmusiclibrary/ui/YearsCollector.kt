package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/**
 * Map [tracks] → years (distinct → sorted descending).
 */
class YearsCollector(val upstream: kotlinx.coroutines.flow.FlowCollector<List<String>>) :
    kotlinx.coroutines.flow.FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        val years = tracks.mapNotNull { it.year }
            .distinct()
            .sortedDescending()
        upstream.emit(years)
    }
}
