package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.CoroutineScope

/**
 * Whether art for the track's album is already cached or already marked
 * as missing.
 */
internal class AlbumArtAlreadyKnown(
    private val viewModel: RemoteLibraryViewModel,
    private val peerUuid: String,
    private val track: RemoteTrack,
) {
    /**
     * A cached file alone answers true; the no-art marker is checked only when no file is found. A
     * null artist or album goes to both lookups as is.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        viewModel.artCache.getCachedFile(peerUuid, track.artist, track.album) != null ||
            viewModel.artCache.hasNoArtMarker(peerUuid, track.artist, track.album)
}
