// Part of the host stand-in: the device's audio output. Robolectric's AudioTrack counts every written frame as
// played, even while paused, so a paused track ran on to its end; as on a device, a paused track's head stays put.
package com.quatavex.sgmusiclibrary.host

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowAudioOutput : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var head = 0

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        if (track.playState != AudioTrack.PLAYSTATE_PAUSED) head = super.getPlaybackHeadPosition()
        return head
    }
}
