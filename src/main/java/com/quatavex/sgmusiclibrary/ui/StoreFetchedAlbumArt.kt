package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the fetched art for the track's album in the cache, or marks the
 * album as having no art when nothing was fetched.
 */
internal class StoreFetchedAlbumArt(
    private val artPair: Pair<ByteArray, String>?,
    private val viewModel: RemoteLibraryViewModel,
    private val peerUuid: String,
    private val track: RemoteTrack,
) {
    /**
     * The result is store's return value, or Unit after marking. artPair.first is the bytes;
     * second is passed on as is.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? =
        if (artPair != null) {
            viewModel.artCache.store(
                peerUuid, track.artist, track.album,
                artPair.first, artPair.second
            )
        } else {
            // Remember that the peer has no art for this album.
            viewModel.artCache.markNoArt(peerUuid, track.artist, track.album)
            Unit
        }
}
