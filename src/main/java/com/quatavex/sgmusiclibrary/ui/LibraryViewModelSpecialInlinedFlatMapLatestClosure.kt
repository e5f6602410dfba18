package com.quatavex.sgmusiclibrary.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class LibraryViewModelSpecialInlinedFlatMapLatestClosure(
    private val model: LibraryViewModel
) : suspend (FlowCollector<Any?>, Any?) -> Unit {

    // A blank query lists every track; anything else runs a search.
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
        val query = value as String
        val flow: Flow<Any?> = if (query.isBlank()) model.db.trackDao().observeAll() else model.db.trackDao().search(query)
        collector.emitAll(flow)
    }
}
