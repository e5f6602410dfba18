package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.eq.EqPresets
import kotlinx.coroutines.CoroutineScope

/** Resolves a preset by name from [EqPresets] and persists its gains via [SettingsRepository.setEqGains]. */
internal class ApplyEqPreset(
    private val settings: SettingsRepository,
    private val name: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // getValue throws NoSuchElementException when name is not a key of PRESETS.
        settings.setEqGains(EqPresets.PRESETS.getValue(name))
    }
}
