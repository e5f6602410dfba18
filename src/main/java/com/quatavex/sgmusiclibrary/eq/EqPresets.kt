package com.quatavex.sgmusiclibrary.eq

/** Gains in dB of the equaliser's 7 bands (see [BiquadEqAudioProcessor.BAND_FREQUENCIES_HZ]), by preset name. */
object EqPresets {
    val FLAT: List<Float> = List(7) { 0f }

    val PRESETS: Map<String, List<Float>> = linkedMapOf(
        "Flat" to FLAT,
        "Rock" to listOf(5f, 3f, -1f, -2f, 1f, 3f, 5f),
        "Pop" to listOf(-1f, 2f, 4f, 4f, 2f, -1f, -2f),
        "Jazz" to listOf(3f, 2f, 0f, 1f, -1f, 2f, 3f),
        "Bass Boost" to listOf(7f, 5f, 2f, 0f, 0f, 0f, 0f),
    )
}
