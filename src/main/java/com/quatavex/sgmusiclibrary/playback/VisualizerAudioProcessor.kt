/*
 * Reads the first channel of the audio passing to output into fixed blocks, then windows and
 * transforms each full block. It publishes decayed bar heights through a state flow. queueInput
 * fills the sample buffer and calls computeAndPublish once a block is full, and that in turn uses
 * the top-level fft and mapToBars helpers. Partial blocks carry over between input buffers. Peak
 * decay state persists across blocks until flush or reset.
 */
package com.quatavex.sgmusiclibrary.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads pass-through PCM_16BIT audio and emits a rolling FFT_SIZE-sample magnitude spectrum mapped into VISUALIZER_NUM_BARS log-scaled bars
 */
class VisualizerAudioProcessor : BaseAudioProcessor() {

    /**
     * Set in onConfigure, and queueInput divides by it, so configuration has to come before input.
     */
    private var channelCount = 0

    private val sampleBuf = FloatArray(FFT_SIZE)
    /**
     * Write index into sampleBuf; blocks do not overlap, so each transform uses FFT_SIZE new
     * samples.
     */
    private var samplePos = 0

    /**
     * Held peaks: a bar drops by DECAY per block unless the new value is higher, e.g. 0.8 then 0.2
     * gives max(0.2, 0.6) = 0.6.
     */
    private val decayedBars = FloatArray(VISUALIZER_NUM_BARS)

    private val _bars = MutableStateFlow(FloatArray(VISUALIZER_NUM_BARS))
    val bars: StateFlow<FloatArray> = _bars.asStateFlow()

    /**
     * Hann window: 0 at n = 0 and n = FFT_SIZE-1, near 1 in the middle, which softens the block
     * edges before the transform.
     */
    private val window = FloatArray(FFT_SIZE) { n ->
        (0.5f * (1f - cos(2.0 * PI * n / (FFT_SIZE - 1))).toFloat())
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // queueInput reads samples as shorts, so only 16-bit PCM is accepted.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        channelCount = inputAudioFormat.channelCount
        samplePos = 0
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) {
            return
        }

        // duplicate() has its own position, so inputBuffer stays unread for the copy to the output
        // below.
        val shortView = inputBuffer.duplicate()
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        // Whole frames only, e.g. 4096 bytes of stereo is 2048 shorts, or 1024 frames.
        val frameCount = shortView.remaining() / channelCount
        for (f in 0 until frameCount) {
            // Only the first channel's sample is kept, scaled to -1..1; the rest of the frame is
            // skipped.
            val mono = shortView.get().toFloat() / 32768f
            for (c in 1 until channelCount) {
                shortView.get()
            }
            sampleBuf[samplePos++] = mono
            if (samplePos == FFT_SIZE) {
                computeAndPublish()
                samplePos = 0
            }
        }

        // Audio passes through unchanged; put consumes the whole input buffer.
        val out = replaceOutputBuffer(remaining)
        out.put(inputBuffer)
        out.flip()
    }

    private fun computeAndPublish() {
        val re = FloatArray(FFT_SIZE) { i -> sampleBuf[i] * window[i] }
        val im = FloatArray(FFT_SIZE)
        fft(re, im)
        val newBars = mapToBars(re, im)
        for (i in newBars.indices) {
            decayedBars[i] = maxOf(newBars[i], decayedBars[i] * DECAY)
        }
        // A fresh array is published so collectors never see decayedBars change later, and each
        // block counts as a new value.
        _bars.value = decayedBars.copyOf()
    }

    override fun onFlush() {
        samplePos = 0
        decayedBars.fill(0f)
    }

    /**
     * Unlike flush, this also clears channelCount, so a new onConfigure is needed.
     */
    override fun onReset() {
        samplePos = 0
        channelCount = 0
        decayedBars.fill(0f)
    }
}

const val VISUALIZER_NUM_BARS = 32

/**
 * fft requires a power of two.
 */
private const val FFT_SIZE = 1024

private const val DECAY = 0.75f

/**
 * Iterative radix-2 Cooley-Tukey FFT
 */
private fun fft(re: FloatArray, im: FloatArray) {
    val n = re.size

    var j = 0
    // Bit-reversal reordering: j holds i with its bits reversed, advanced by a reversed increment,
    // and each pair is swapped once (when i < j).
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) {
            j = j xor bit
            bit = bit shr 1
        }
        j = j xor bit
        if (i < j) {
            val tr = re[i]
            re[i] = re[j]
            re[j] = tr
            val ti = im[i]
            im[i] = im[j]
            im[j] = ti
        }
    }

    // Butterfly passes for block sizes 2, 4, … n. The twiddle factor is advanced by multiplying by
    // w each step; for size 4, w = (0, -1).
    var size = 2
    while (size <= n) {
        val half = size / 2
        val angle = -2.0 * PI / size
        val wRe = cos(angle).toFloat()
        val wIm = sin(angle).toFloat()
        var start = 0
        while (start < n) {
            var curRe = 1f
            var curIm = 0f
            for (k in 0 until half) {
                val aR = re[start + k]
                val aI = im[start + k]
                val bR = re[start + k + half]
                val bI = im[start + k + half]
                val tR = bR * curRe - bI * curIm
                val tI = bR * curIm + bI * curRe
                re[start + k] = aR + tR
                im[start + k] = aI + tI
                re[start + k + half] = aR - tR
                im[start + k + half] = aI - tI
                val nextRe = curRe * wRe - curIm * wIm
                curIm = curRe * wIm + curIm * wRe
                curRe = nextRe
            }
            start += size
        }
        size = size shl 1
    }
}

private fun mapToBars(re: FloatArray, im: FloatArray): FloatArray {
    // For real input the upper half of the bins mirrors the lower, so only 512 of 1024 are used,
    // and last is 511.
    val numBins = re.size / 2
    val last = (numBins - 1).coerceAtLeast(1)
    val bars = FloatArray(VISUALIZER_NUM_BARS)
    for (b in 0 until VISUALIZER_NUM_BARS) {
        // Bar b spans bins last^(b/32) to last^((b+1)/32). Bar 0 is bin 1, bar 31 is bins
        // 420..511, and bin 0 (DC) is never used.
        val lo = Math.pow(last.toDouble(), b.toDouble() / VISUALIZER_NUM_BARS).toInt().coerceAtLeast(1)
        val hi = Math
            .pow(last.toDouble(), (b + 1).toDouble() / VISUALIZER_NUM_BARS)
            .toInt()
            .coerceAtLeast(lo)
        var peak = 0f
        for (i in lo..hi) {
            if (i >= numBins) {
                break
            }
            // Dividing by FFT_SIZE/4 = 256 offsets the Hann window's 0.5 gain, so a full-scale
            // sine centred on a bin comes out near 1 before clamping.
            val mag = sqrt(re[i] * re[i] + im[i] * im[i]) / (FFT_SIZE / 4f)
            if (mag > peak) {
                peak = mag
            }
        }
        bars[b] = peak.coerceIn(0f, 1f)
    }
    return bars
}
