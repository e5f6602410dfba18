package com.quatavex.sgmusiclibrary.eq

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A 7-band equaliser on 16-bit PCM: one peaking biquad (RBJ cookbook) per band, in series.
 * A band whose gain is 0 dB is left out, so flat gains pass the audio through unchanged.
 */
class BiquadEqAudioProcessor : BaseAudioProcessor() {

    /** The gains the filters are built from when the format is (re)configured. */
    @Volatile
    private var currentGains: List<Float> = EqPresets.FLAT

    /** Normalised coefficients b0, b1, b2, a1, a2 of each band (null where it is left out); replaced whole on a change. */
    @Volatile
    private var coefficients: List<DoubleArray?> = emptyList()

    /**
     * Zero means unconfigured: setGains then only records the gains, and onConfigure builds the
     * filters.
     */
    private var sampleRate = 0
    private var channelCount = 0

    /** Per channel and band: x1, x2, y1, y2. */
    private var history = Array(0) { DoubleArray(0) }

    /**
     * Stores a copy so later changes to the caller's list don't reach the filters.
     */
    fun setCurrentGainsSnapshot(gains: List<Float>) {
        currentGains = gains.toList()
    }

    /** Applies [gains] (dB, one per band) to the audio from now on. */
    fun setGains(gains: List<Float>) {
        setCurrentGainsSnapshot(gains)
        // Before configuration there is no sample rate; onConfigure builds from currentGains
        // instead.
        if (sampleRate > 0) coefficients = buildCoefficients(currentGains, sampleRate)
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Any other encoding is rejected, so samples are always read as 2-byte shorts.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        sampleRate = inputAudioFormat.sampleRate
        channelCount = inputAudioFormat.channelCount
        coefficients = buildCoefficients(currentGains, sampleRate)
        // Indexed channel * 7 + band, each entry holding x1, x2, y1, y2; for example, channel 1,
        // band 3 is entry 10.
        history = Array(channelCount * BAND_FREQUENCIES_HZ.size) { DoubleArray(4) }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        // The output has the same byte count as the input, since each 16-bit sample is written
        // back as 16 bits.
        val out = replaceOutputBuffer(remaining)
        // Read once per buffer so a concurrent setGains cannot switch filters partway through it.
        val bands = coefficients
        val input = inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        var channel = 0
        while (input.remaining() >= 2) {
            var sample = input.short.toDouble()
            bands.forEachIndexed { band, c ->
                if (c == null) return@forEachIndexed
                val h = history[channel * BAND_FREQUENCIES_HZ.size + band]
                val y = c[0] * sample + c[1] * h[0] + c[2] * h[1] - c[3] * h[2] - c[4] * h[3]
                h[1] = h[0]; h[0] = sample; h[3] = h[2]; h[2] = y
                sample = y
            }
            // Rounded and clamped to -32768..32767, so a boosted sample of 40000.4 becomes 32767.
            out.putShort(sample.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            // Samples are interleaved, so the channel index cycles through 0 to channelCount-1.
            channel = (channel + 1) % channelCount
        }
        out.flip()
    }

    override fun onFlush() {
        // Clearing the history keeps the tail of audio before the flush out of what follows.
        history.forEach { it.fill(0.0) }
    }

    override fun onReset() {
        sampleRate = 0
        channelCount = 0
        coefficients = emptyList()
        history = Array(0) { DoubleArray(0) }
    }

    companion object {
        val BAND_FREQUENCIES_HZ = listOf(60.0, 150.0, 400.0, 1_000.0, 2_400.0, 6_000.0, 15_000.0)
        private const val Q = 1.0

        /**
         * zip stops at the shorter list, so fewer than 7 gains leaves the upper bands out.
         */
        private fun buildCoefficients(gains: List<Float>, sampleRate: Int): List<DoubleArray?> =
            BAND_FREQUENCIES_HZ.zip(gains).map { (frequency, gain) ->
                if (gain == 0f || frequency >= sampleRate / 2.0) return@map null
                // Amplitude factor: +6 dB gives 10^(6/40), about 1.41.
                val a = 10.0.pow(gain / 40.0)
                // At 48000 Hz the 1000 Hz band gives w0 of about 0.131 rad.
                val w0 = 2 * PI * frequency / sampleRate
                val alpha = sin(w0) / (2 * Q)
                val a0 = 1 + alpha / a
                doubleArrayOf(
                    (1 + alpha * a) / a0, -2 * cos(w0) / a0, (1 - alpha * a) / a0,
                    -2 * cos(w0) / a0, (1 - alpha / a) / a0,
                )
            }
    }
}
