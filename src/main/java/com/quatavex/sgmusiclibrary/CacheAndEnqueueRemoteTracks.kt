package com.quatavex.sgmusiclibrary

import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caches every remote track, then enqueues them. */
internal class CacheAndEnqueueRemoteTracks(
    private val model: RemoteLibraryViewModel,
    private val peerUuid: String,
    private val tracks: List<RemoteTrack>,
    private val service: PlaybackService?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Caching finishes before anything is queued. If cacheTracks throws, nothing is queued; with a
     * null service the tracks are cached but never queued.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.cacheTracks(peerUuid, tracks)
        // The player is the main thread's; the cache write may resume elsewhere.
        withContext(Dispatchers.Main) { service?.addToQueue(tracks.map { QueueEntry.Remote(peerUuid, it.id) }) }
    }
}
