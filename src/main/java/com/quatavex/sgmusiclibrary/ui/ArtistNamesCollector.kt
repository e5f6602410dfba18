package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each list of tracks to the distinct, case-insensitively sorted
 * artist names and forwards it to [collector].
 */
class ArtistNamesCollector(private val collector: FlowCollector<List<String>>) :
    FlowCollector<List<RemoteTrack>> {

    override suspend fun emit(value: List<RemoteTrack>) {
        // Null artists are dropped; distinct is case-sensitive, so "Abba" and "ABBA" both stay,
        // sorted side by side.
        val names = value.mapNotNull { it.artist }.distinct().sortedWith(ArtistSortKeyComparator())
        collector.emit(names)
    }
}
