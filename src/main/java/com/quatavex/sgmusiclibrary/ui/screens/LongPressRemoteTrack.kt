/*
 * Long-press handler that stores the pressed remote track together with the displayed list it came
 * from in longPressedTrack, overwriting any earlier pair.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

internal class LongPressRemoteTrack(
    private val track: RemoteTrack,
    private val displayed: List<RemoteTrack>,
    private val longPressedTrack: MutableState<Pair<RemoteTrack, List<RemoteTrack>>?>
) : () -> Unit {
    override fun invoke() {
        longPressedTrack.value = Pair(track, displayed)
    }
}
