package com.quatavex.sgmusiclibrary

import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caches every track in [list], then plays the whole list as a queue starting at [track]. */
internal class CacheAndPlayRemoteTracks(
    private val model: RemoteLibraryViewModel,
    private val peerUuid: String,
    private val list: List<RemoteTrack>,
    private val service: PlaybackService?,
    private val track: RemoteTrack,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The queue keeps the order of list.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.cacheTracks(peerUuid, list)
        val queue = list.map { QueueEntry.Remote(peerUuid, it.id) }
        // Matching is by id, so a duplicated track starts at its first occurrence. A track absent
        // from list gives -1, which is passed on unchanged.
        val index = list.indexOfFirst { it.id == track.id }
        // The player is the main thread's; the cache write may resume elsewhere.
        withContext(Dispatchers.Main) { service?.playQueue(queue, index) }
    }
}
