/*
 * Renderers factory that builds its audio sink with an equalizer processor and a visualizer
 * processor as the audio processor chain. The float-output and playback-params flags are passed
 * through from the base factory.
 */
package com.quatavex.sgmusiclibrary.playback

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.quatavex.sgmusiclibrary.eq.BiquadEqAudioProcessor

internal class EqRenderersFactory(
    context: Context,
    private val eqProcessor: BiquadEqAudioProcessor,
    private val vizProcessor: VisualizerAudioProcessor,
) : DefaultRenderersFactory(context) {

    /**
     * Processors in the chain run in the order given, so the visualizer measures audio that
     * already has the EQ gains applied.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setAudioProcessorChain(
            DefaultAudioSink.DefaultAudioProcessorChain(
                eqProcessor,
                vizProcessor,
            )
        )
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .build()
}
