/*
 * Suspending block that hands the art bytes and their MIME type to the remote art cache. It keys
 * them by the queue entry's peer UUID, a possibly null artist and the album. It yields whatever
 * the cache returns, null included.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteAlbumArtCache
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Caches the album art bytes (via [RemoteAlbumArtCache]) and returns the file. */
internal class StoreRemoteArt(
    private val albumArtCache: RemoteAlbumArtCache,
    private val remote: QueueEntry.Remote,
    private val artist: String?,
    private val album: String,
    private val bytes: ByteArray,
    private val mimeType: String
) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? =
        albumArtCache.store(remote.peerUuid, artist, album, bytes, mimeType)
}
