/*
 * A suspending preferences edit action that stores the given shuffle flag under the key
 * ShuffleFlow reads.
 */
package com.quatavex.sgmusiclibrary.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class StoreShuffle(private val value: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) { prefs[SettingsRepository.Keys.SHUFFLE] = value }
}
