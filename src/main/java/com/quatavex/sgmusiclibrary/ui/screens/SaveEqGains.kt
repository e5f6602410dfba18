/*
 * Suspending block for a coroutine launch. It ignores its scope and persists the updated gain list
 * through the settings repository.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope

/** Calls [SettingsRepository.setEqGains] with the given list. */
internal class SaveEqGains(
    private val settings: SettingsRepository,
    private val updated: List<Float>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        settings.setEqGains(updated)
    }
}
