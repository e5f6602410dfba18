/*
 * Maps each preferences snapshot to a device name, with one emission for each upstream emission.
 */
package com.quatavex.sgmusiclibrary.data.settings

import android.os.Build

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeviceNameFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // A missing key yields Build.MODEL, so collectors never receive null.
        upstream.collect { prefs -> collector.emit(prefs[SettingsRepository.Keys.DEVICE_NAME] ?: Build.MODEL) }
    }
}
