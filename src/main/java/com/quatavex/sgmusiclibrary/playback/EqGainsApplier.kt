/*
 * Flow collector that takes each emitted gains list, records it as the EQ processor's current
 * snapshot, and then applies it.
 */
package com.quatavex.sgmusiclibrary.playback

import kotlinx.coroutines.flow.FlowCollector

internal class EqGainsApplier(
    private val service: PlaybackService,
) : FlowCollector<List<Float>> {
    override suspend fun emit(gains: List<Float>) {
        service.eqProcessor.setCurrentGainsSnapshot(gains)
        service.eqProcessor.setGains(gains)
    }
}
