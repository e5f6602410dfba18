/*
 * Carries the coroutine body launched by PeerSession.startPlayTrack as a suspend function object,
 * with the captured values held in fields. It holds the conversation lock from the request through
 * the whole stream, so no other conversation can use the channel until the track ends, fails or is
 * cancelled.
 */
package com.quatavex.sgmusiclibrary.remote

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Body of a play-track job. Under the conversation lock it requests the track, waits up to 15 s
 * for the file start and then streams the track. [PeerSession.isStreaming] is always cleared at the end.
 */
internal class PlayTrackJob(
    private val session: PeerSession,
    private val trackId: Long,
    private val t0: Long,
    private val skippedWhileWaiting: AtomicReference<Int?>,
    private val fileSizeDeferred: CompletableDeferred<Long>,
    private val onError: (String) -> Unit,
    private val onChunk: (ByteArray) -> Unit,
    private val onEnd: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The play_track request always asks for the track from offset 0.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            session.conversationLock.withLock {
                Log.d("PeerSession", "startPlayTrack($trackId): lock acquired after ${SystemClock.elapsedRealtime() - t0}ms")
                session.drainInbox()
                session.sendToChannel("""{"type":"play_track","track_id":$trackId,"offset":0}""")

                // Handed to AwaitFileStart; streaming only begins on an exact true, so a false or
                // null value ends the job inside the lock with nothing streamed.
                val fileStarted = AtomicReference<Boolean?>(false)
                try {
                    withTimeout(
                        15_000L,
                        AwaitFileStart(
                            session, skippedWhileWaiting, trackId, t0, fileSizeDeferred, fileStarted, onError
                        )
                    )
                } catch (e: TimeoutCancellationException) {
                    Log.d("PeerSession", "startPlayTrack($trackId): TIMED OUT waiting for file_start after ${SystemClock.elapsedRealtime() - t0}ms (skippedStrayMsgs=${skippedWhileWaiting.get()})")
                    fileSizeDeferred.completeExceptionally(IOException("Timed out waiting for track start"))
                    // return@withLock releases the lock normally; the exceptionally completed
                    // deferred makes startPlayTrack throw its IOException.
                    return@withLock
                }

                if (fileStarted.get() == true) {
                    try {
                        // Allows up to 5 minutes for the whole stream; a timeout or any other
                        // exception, cancellation included, reports "Transfer interrupted" to
                        // onError.
                        withTimeout(300_000L, ForwardFileChunks(session, onChunk, onEnd, onError))
                    } catch (e: Exception) {
                        onError("Transfer interrupted")
                    }
                }
            }
        } finally {
            session.isStreaming = false
        }
    }
}
