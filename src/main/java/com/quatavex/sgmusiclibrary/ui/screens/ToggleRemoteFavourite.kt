/*
 * Sends only the remote track's id to the view model. Unlike the local toggles, it passes no
 * target flag.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

internal class ToggleRemoteFavourite(
    private val viewModel: RemoteLibraryViewModel,
    private val track: RemoteTrack
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavourite(track.id)
    }
}
