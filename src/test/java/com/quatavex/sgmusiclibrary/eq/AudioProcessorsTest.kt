/*
 * Unit tests of the biquad equaliser and the visualiser processors on synthetic mono 16-bit sines
 * at 44.1 kHz. Each test configures, flushes and feeds one buffer through run, then inspects the
 * output. Gain is the RMS ratio of output to input, taken after the first 2048 samples. The
 * visualiser is judged by which of its bars is largest.
 */
package com.quatavex.sgmusiclibrary.eq

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import com.quatavex.sgmusiclibrary.playback.VisualizerAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.quatavex.sgmusiclibrary.host.AppHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioProcessorsTest {
    @get:Rule val process = AppHost.processRule()
    private val format = AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT)

    private fun sine(hz: Double, samples: Int = 8192): ByteBuffer {
        // 8192 samples at 2 bytes each; flip readies the buffer for reading from the start.
        val buf = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { buf.putShort((8000 * sin(2 * PI * hz * it / 44_100)).toInt().toShort()) }
        buf.flip()
        return buf
    }

    private fun run(processor: BaseAudioProcessor, input: ByteBuffer): ByteBuffer {
        processor.configure(format)
        // In media3's BaseAudioProcessor a configured format becomes active only on flush, so
        // configure and flush must come before queueInput.
        processor.flush()
        processor.queueInput(input)
        // The output is read right after a single queueInput, with no end-of-stream signal.
        return processor.output
    }

    private fun rms(buf: ByteBuffer): Double {
        // duplicate leaves the caller's buffer position unchanged.
        val shorts = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The filters' first 2048 samples settle; the rest is measured.
        var sum = 0.0
        var n = 0
        for (i in 2048 until shorts.limit()) { val s = shorts.get(i).toDouble(); sum += s * s; n++ }
        // Inputs must be longer than 2048 samples, or n stays 0 and the ratio is NaN.
        return sqrt(sum / n)
    }

    private fun gainOf(hz: Double, gains: List<Float>): Double {
        val eq = BiquadEqAudioProcessor().apply { setGains(gains) }
        // Each side builds a fresh sine, so both RMS values measure the same signal.
        return rms(run(eq, sine(hz))) / rms(sine(hz))
    }

    @Test
    fun flatGainsLeaveTheSignalAsItIs() {
        val input = sine(440.0)
        // Passes a duplicate so input keeps its position for reading the expected bytes.
        val out = run(BiquadEqAudioProcessor().apply { setGains(EqPresets.FLAT) }, input.duplicate())
        val expected = ByteArray(input.remaining()).also { input.duplicate().get(it) }
        // Flat gains must reproduce every byte, not just the level.
        assertArrayEquals(expected, ByteArray(out.remaining()).also { out.get(it) })
    }

    @Test
    fun aBandsGainRaisesOrLowersThatBandOnly() {
        // Seven bands with only index 3 at +6 dB; 10^(6/20) ≈ 2.0, hence about 2.0 at 1 kHz and
        // 0.5 at −6 dB.
        val boost = List(7) { if (it == 3) 6f else 0f }
        assertEquals(2.0, gainOf(1_000.0, boost), 0.1)
        assertEquals(0.5, gainOf(1_000.0, boost.map { -it }), 0.05)
        // The test expects 60 Hz to lie outside band 3, so its level stays near 1.
        assertEquals(1.0, gainOf(60.0, boost), 0.05)
        assertTrue(gainOf(60.0, EqPresets.PRESETS.getValue("Bass Boost")) > 2.0)
    }

    @Test
    fun gainsSetWhilePlayingApplyToTheNextAudio() {
        val eq = BiquadEqAudioProcessor()
        // The first run leaves the processor configured and active; the later queueInput reuses
        // that state without a new flush.
        run(eq, sine(60.0))
        eq.setGains(EqPresets.PRESETS.getValue("Bass Boost"))
        eq.queueInput(sine(60.0))
        assertTrue(rms(eq.output) / rms(sine(60.0)) > 2.0)
    }

    @Test
    fun visualiserBarsPeakAtTheSinesFrequency() {
        val viz = VisualizerAudioProcessor()
        run(viz, sine(1_000.0))
        val bars = viz.bars.value
        assertEquals(32, bars.size)
        // Of the 32 bars, a 1 kHz sine is expected to peak at bar 16.
        assertEquals(16, bars.indices.maxBy { bars[it] })
        // 8192 zero bytes, which is 4096 silent samples, must bring every bar down to 0.
        run(viz, ByteBuffer.allocateDirect(8192).order(ByteOrder.LITTLE_ENDIAN))
        assertEquals(0f, viz.bars.value.max(), 0f)
    }
}
