/*
 * Suspending lookup in the RemoteAlbumArtCache keyed by the queue entry's peerUuid with the artist
 * and album. The artist may be null but the album may not, and the result is whatever File?
 * getCachedFile yields.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteAlbumArtCache
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Looks up the peer's local album art cache for this artist/album. */
internal class LookUpCachedRemoteArt(
    private val albumArtCache: RemoteAlbumArtCache,
    private val remote: QueueEntry.Remote,
    private val artist: String?,
    private val album: String
) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? =
        albumArtCache.getCachedFile(remote.peerUuid, artist, album)
}
