/*
 * Stores equalizer, shuffle and repeat settings, the playback queue, a device ID and name, and a
 * one-time prompt flag in one Preferences DataStore named "settings". Readers either return Flows
 * over the store's data or take a single snapshot with first(). Each writer makes one edit
 * transaction. Lists are saved as comma-joined strings, so saveQueue and loadQueue must keep the
 * same format.
 */
package com.quatavex.sgmusiclibrary.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.quatavex.sgmusiclibrary.eq.EqPresets
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so every access through any Context reaches the same store instance.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // These strings are the stored key names; renaming one leaves any value already saved under
    // the old name unread.
    internal object Keys {
        val EQ_GAINS: Preferences.Key<String> = stringPreferencesKey("eq_gains")
        val SHUFFLE: Preferences.Key<Boolean> = booleanPreferencesKey("shuffle")
        val REPEAT_MODE: Preferences.Key<String> = stringPreferencesKey("repeat_mode")
        val QUEUE_ENTRIES: Preferences.Key<String> = stringPreferencesKey("queue_entries")
        val QUEUE_CURRENT_POS: Preferences.Key<Int> = intPreferencesKey("queue_current_pos")
        val DEVICE_UUID: Preferences.Key<String> = stringPreferencesKey("device_uuid")
        val DEVICE_NAME: Preferences.Key<String> = stringPreferencesKey("device_name")
        val BATTERY_OPTIMIZATION_PROMPT_SHOWN: Preferences.Key<Boolean> = booleanPreferencesKey("battery_optimization_prompt_shown")
    }

    val eqGains: Flow<List<Float>> = EqGainsFlow(context.dataStore.data)
    val shuffle: Flow<Boolean> = ShuffleFlow(context.dataStore.data)
    val repeatMode: Flow<String> = RepeatModeFlow(context.dataStore.data)
    // Emits null until setDeviceName has been called.
    val deviceName: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[Keys.DEVICE_NAME]
    }

    suspend fun setEqGains(gains: List<Float>) {
        // Any count other than seven throws IllegalArgumentException before anything is written;
        // [0.0, 1.5, …] is stored as "0.0,1.5,…".
        require(gains.size == 7)
        context.dataStore.edit { prefs ->
            prefs[Keys.EQ_GAINS] = gains.joinToString(",")
        }
    }

    suspend fun setShuffle(value: Boolean) {
        context.dataStore.edit(StoreShuffle(value))
    }

    suspend fun setRepeatMode(mode: String) {
        context.dataStore.edit(StoreRepeatMode(mode))
    }

    suspend fun setEqPreset(name: String) {
        // getValue throws NoSuchElementException for an unknown name; a known preset still goes
        // through the seven-gain check.
        setEqGains(EqPresets.PRESETS.getValue(name))
    }

    suspend fun saveQueue(serializedEntries: List<String>, currentPos: Int) {
        context.dataStore.edit { prefs ->
            prefs[Keys.QUEUE_ENTRIES] = serializedEntries.joinToString(",")
            // Set in the same edit as the entries, so the list and the position are committed
            // together.
            prefs[Keys.QUEUE_CURRENT_POS] = currentPos
        }
    }

    suspend fun loadQueue(): Pair<List<String>, Int> {
        val prefs = context.dataStore.data.first()
        val entries = prefs[Keys.QUEUE_ENTRIES].orEmpty().let {
            // The empty check is needed because "".split(",") returns one empty string, not an
            // empty list; "a,b" gives [a, b].
            if (it.isEmpty()) emptyList() else it.split(",")
        }
        // -1 means no position has been saved, as on first run with an empty queue.
        val pos = prefs[Keys.QUEUE_CURRENT_POS] ?: -1
        return entries to pos
    }

    suspend fun getOrCreateDeviceUuid(): String {
        val existing = context.dataStore.data.first()[Keys.DEVICE_UUID]
        // The first call creates and saves a random UUID; later calls return the saved value.
        if (existing != null) return existing
        val created = UUID.randomUUID().toString()
        context.dataStore.edit { prefs ->
            prefs[Keys.DEVICE_UUID] = created
        }
        return created
    }

    /** The name sent with a pair request: the one set, else the device model. */
    @JvmName("getDeviceNameOrModel")
    fun getDeviceName(): Flow<String> = DeviceNameFlow(context.dataStore.data)

    suspend fun setDeviceName(name: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DEVICE_NAME] = name
        }
    }

    suspend fun isBatteryOptimizationPromptShown(): Boolean {
        // False until setBatteryOptimizationPromptShown runs; no method here sets it back to
        // false.
        return context.dataStore.data.first()[Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] ?: false
    }

    suspend fun setBatteryOptimizationPromptShown() {
        context.dataStore.edit { prefs ->
            prefs[Keys.BATTERY_OPTIMIZATION_PROMPT_SHOWN] = true
        }
    }
}
