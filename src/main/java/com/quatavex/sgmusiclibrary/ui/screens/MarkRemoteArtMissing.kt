package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteAlbumArtCache
import kotlinx.coroutines.CoroutineScope

/** Records in the [RemoteAlbumArtCache] that this peer has no art for the artist/album pair. */
internal class MarkRemoteArtMissing(
    private val albumArtCache: RemoteAlbumArtCache,
    private val remote: QueueEntry.Remote,
    private val artist: String?,
    private val album: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is keyed by peer id like LookUpCachedRemoteArt, but here the album may also be
        // null.
        albumArtCache.markNoArt(remote.peerUuid, artist, album)
    }
}
