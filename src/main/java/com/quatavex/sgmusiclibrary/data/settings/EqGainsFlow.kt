/*
 * Maps each preferences snapshot to a list of equalizer band gains, parsed from a stored
 * comma-separated string.
 */
package com.quatavex.sgmusiclibrary.data.settings

import androidx.datastore.preferences.core.Preferences

import com.quatavex.sgmusiclibrary.eq.EqPresets

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EqGainsFlow(
    private val upstream: Flow<Preferences>
) : Flow<List<Float>> {
    override suspend fun collect(collector: FlowCollector<List<Float>>) {
        upstream.collect { prefs ->
            val raw = prefs[SettingsRepository.Keys.EQ_GAINS]
            // Stored gains are only used when exactly 7 bands parse; otherwise fall back to flat
            val gains = raw?.split(",")?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 7 }
                ?: EqPresets.FLAT
            collector.emit(gains)
        }
    }
}
