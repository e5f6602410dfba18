/*
 * Runs as a coroutine body that reads the session inbox in a loop until the peer's first answer to
 * a track request arrives. A `file_start` answer becomes a file size on `fileSizeDeferred`, and an
 * `error` answer becomes a failure there. The caller shares state with it through the deferred and
 * the two `AtomicReference`s. `t0` is an `elapsedRealtime` timestamp used only to log how long the
 * wait took.
 */
package com.quatavex.sgmusiclibrary.remote

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Waits for the `file_start` message from the peer. Every non-text message that arrives
 * before it is counted in [skippedWhileWaiting] and dropped; unparseable text is ignored.
 *
 * If the peer answers with `error` instead, [fileSizeDeferred] fails and the error is passed
 * to [onError].
 */
internal class AwaitFileStart(
    private val session: PeerSession,
    private val skippedWhileWaiting: AtomicReference<Int?>,
    private val trackId: Long,
    private val t0: Long,
    private val fileSizeDeferred: CompletableDeferred<Long>,
    private val fileStartReceived: AtomicReference<Boolean?>,
    private val onError: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Each `receive` suspends until a message arrives, and the `scope` argument is not used. The
     * loop returns only on `file_start` or `error`, so text of any other type keeps it waiting.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            when (val msg = session.inbox.receive()) {
                is String -> {
                    val obj = try {
                        JSON.parseToJsonElement(msg).jsonObject
                    } catch (e: Exception) {
                        // Malformed JSON or a non-object value skips the message without counting
                        // it, because only non-text messages raise the counter.
                        continue
                    }
                    when (obj["type"]?.jsonPrimitive?.content) {
                        "file_start" -> {
                            // A missing `size` field yields 0L.
                            val size = obj["size"]?.jsonPrimitive?.long ?: 0L
                            Log.d(
                                "PeerSession",
                                "startPlayTrack($trackId): file_start after " +
                                    "${SystemClock.elapsedRealtime() - t0}ms " +
                                    "(size=$size, skippedStrayMsgs=${skippedWhileWaiting.get()})",
                            )
                            // The deferred is completed before the flag is set, so a reader that
                            // sees `true` can already get the size.
                            fileSizeDeferred.complete(size)
                            fileStartReceived.set(true)
                            return
                        }
                        "error" -> {
                            val err = obj["message"]?.jsonPrimitive?.content ?: "Remote error"
                            Log.d(
                                "PeerSession",
                                "startPlayTrack($trackId): error after " +
                                    "${SystemClock.elapsedRealtime() - t0}ms: $err",
                            )
                            // The deferred fails before `onError` runs, so anyone awaiting the
                            // size sees an `IOException` carrying the same text that `onError`
                            // receives.
                            fileSizeDeferred.completeExceptionally(IOException(err))
                            onError(err)
                            return
                        }
                    }
                }
                else -> skippedWhileWaiting.set((skippedWhileWaiting.get() ?: 0) + 1)
            }
        }
    }
}
