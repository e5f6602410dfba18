package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.State

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/** Plays the track; an empty peer id is passed when no peer is selected. */
internal class PlayRemoteTrack(
    private val onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    private val track: RemoteTrack,
    private val displayed: List<RemoteTrack>,
    private val selectedPeerUuid: State<String?>
) : () -> Unit {
    override fun invoke() {
        // The selected peer is read at click time. The displayed list is the one captured at
        // construction.
        onPlayTrack(track, selectedPeerUuid.value ?: "", displayed)
    }
}
