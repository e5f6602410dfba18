/*
 * Cold flow of one year's tracks: every collect subscribes to the source again and filters each
 * list through TracksForYearCollector.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TracksForYearFlow(
    private val source: Flow<List<RemoteTrack>>,
    private val year: String
) : Flow<List<RemoteTrack>> {
    override suspend fun collect(collector: FlowCollector<List<RemoteTrack>>) {
        source.collect(TracksForYearCollector(downstream = collector, year = year))
    }
}
