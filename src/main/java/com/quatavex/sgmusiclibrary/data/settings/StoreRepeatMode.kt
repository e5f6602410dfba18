/*
 * A suspending preferences edit action that stores the given repeat mode under the key
 * RepeatModeFlow reads.
 */
package com.quatavex.sgmusiclibrary.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class StoreRepeatMode(private val mode: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) { prefs[SettingsRepository.Keys.REPEAT_MODE] = mode }
}
