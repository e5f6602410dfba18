/*
 * Maps each preferences snapshot to the shuffle flag, which reads as false until a value is
 * stored; StoreShuffle writes the same key.
 */
package com.quatavex.sgmusiclibrary.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShuffleFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.Keys.SHUFFLE] ?: false) }
    }
}
