/*
 * Wraps a track-list flow so collectors receive, per upstream emission, the year list built by
 * YearsCollector.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map [upstream] track lists → years (distinct → sorted descending).
 */
class YearsFlow(val upstream: Flow<List<RemoteTrack>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect call runs its own upstream collection.
        upstream.collect(YearsCollector(collector))
    }
}
