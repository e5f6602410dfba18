/*
 * Gives a query string the matching track list flow from the model's database and forwards that
 * flow into a collector.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Being a suspend function type, an instance can be passed wherever a (collector, query) suspend
 * lambda is accepted.
 */
class TracksForQuery(
    private val model: LibraryViewModel
) : suspend (FlowCollector<List<TrackWithNames>>, String) -> Unit {

    // A blank query lists every track; anything else runs a search.
    override suspend fun invoke(collector: FlowCollector<List<TrackWithNames>>, query: String) {
        // Whitespace-only queries such as "  " also count as blank, so they observe all tracks
        // rather than searching.
        val flow: Flow<List<TrackWithNames>> = if (query.isBlank()) model.db.trackDao().observeAll() else model.db.trackDao().search(query)
        // Suspends until the chosen flow completes, re-emitting each list it produces.
        collector.emitAll(flow)
    }
}
