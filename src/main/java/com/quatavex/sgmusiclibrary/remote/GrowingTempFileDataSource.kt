/*
 * Streams a peer's track into Media3 playback through a temp file: a download writer appends to it
 * and a reader serves from it. Only the first open starts the transfer, passing callbacks that
 * append chunks and then update writtenBytes, transferDone or transferError under lock. Each of
 * those updates wakes any read waiting on dataReady. close is empty, so cancelling the transfer,
 * waking blocked readers and deleting the file happen only in dispose.
 */
package com.quatavex.sgmusiclibrary.remote

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Media3 [DataSource] that writes the remote track bytes delivered by [peerSession] into a
 * growing temp file while [read] serves them from it, so playback can begin before the whole
 * track has arrived.
 *
 *  - [open] blocks until the peer reports the track's total byte length.
 *  - [read] blocks until the bytes at the current position have been written or the transfer
 *    has ended.
 *
 * Reads go through a separate RandomAccessFile reader over the same temp file that the
 * download writer appends to, so already-downloaded data can be re-read after a seek.
 */
class GrowingTempFileDataSource(
    private val cacheDir: File,
    private val scope: CoroutineScope,
    private val peerSession: PeerSession,
    private val trackId: Long
    ) : DataSource {

    /**
     * Baseline for the elapsed-time figures in the open and read log lines.
     */
    private val t0 = SystemClock.elapsedRealtime()
    /**
     * Makes the first-data log line fire only once per instance.
     */
    private var firstReadLogged = false

    /**
     * Read by the callbacks outside the lock; once true, callbacks no longer change the shared
     * state.
     */
    @Volatile
    private var disposed = false

    private val lock = ReentrantLock()
    /**
     * Signalled whenever writtenBytes, transferDone or transferError change; read awaits it while
     * no bytes are available.
     */
    private val dataReady = lock.newCondition()

    private var tempFile: File? = null
    private var writer: OutputStream? = null
    private var reader: RandomAccessFile? = null

    /**
     * -1 until the peer reports the total; open then returns C.LENGTH_UNSET instead of a remaining
     * length.
     */
    private var contentLength: Long = -1
    /**
     * Bytes already written and flushed to the temp file; read never serves past this offset.
     */
    private var writtenBytes: Long = 0

    private var transferStarted = false
    private var transferJob: Job? = null
    private var transferDone = false
    private var transferError: IOException? = null

    /**
     * Absolute file offset of the next read, set by every open from dataSpec.position.
     */
    private var readPos: Long = 0
    private var openedUri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        openedUri = dataSpec.uri
        // Later opens, for example after a seek, only move readPos over the existing file; dispose
        // clears the flag so a new open restarts the transfer.
        if (!transferStarted) {
            transferStarted = true

            Log.d(TAG, "open(track=${trackId}): starting transfer")

            val file = File.createTempFile("sg_remote_", ".tmp", cacheDir)
            tempFile = file
            writer = file.outputStream().buffered()
            // A separate handle, so reads can seek anywhere in the written part while the writer
            // keeps appending.
            reader = RandomAccessFile(file, "r")

            // Hands the total length from the launched coroutine to the blocking open below.
            val firstReady = CompletableDeferred<Long>()

            val onChunk: (ByteArray) -> Unit = onChunk@{ bytes ->
                if (!disposed) {
                    try {
                        // Deliberately do NOT hold `lock` here: file write / flush can be slow,
                        // and holding the lock would block read() (which needs `lock` to
                        // consult writtenBytes) for as long as the disk write lasts.
                        val out = writer ?: return@onChunk
                        out.write(bytes)
                        out.flush()
                    } catch (e: IOException) {
                        // close() raced ahead (benign), or the write failed: the reader gets the error.
                        lock.withLock {
                            if (!disposed) {
                                transferError = e
                                transferDone = true
                                dataReady.signalAll()
                            }
                        }
                        return@onChunk
                    }
                    // Counted only after flush, so read never seeks into unwritten bytes: a
                    // 4096-byte chunk at 8192 raises writtenBytes to 12288 and wakes a reader
                    // waiting at 10000.
                    lock.withLock {
                        if (!disposed) {
                            writtenBytes += bytes.size
                            dataReady.signalAll()
                        }
                    }
                }
            }
            // After this, read drains what remains and then returns C.RESULT_END_OF_INPUT.
            val onComplete: () -> Unit = {
                lock.withLock {
                    if (!disposed) {
                        transferDone = true
                        dataReady.signalAll()
                    }
                }
            }
            val onError: (String) -> Unit = { message ->
                lock.withLock {
                    if (!disposed) {
                        transferError = IOException(message)
                        transferDone = true
                        dataReady.signalAll()
                    }
                }
            }

            transferJob = scope.launch {
                try {
                    val total = peerSession.startPlayTrack(
                        trackId = trackId,
                        onChunk = onChunk,
                        onEnd = onComplete,
                        onError = onError
                    )
                    contentLength = total
                    firstReady.complete(total)
                } catch (e: Exception) {
                    firstReady.completeExceptionally(e)
                    lock.withLock {
                        transferError = IOException(e.message ?: "Transfer failed", e)
                        transferDone = true
                        dataReady.signalAll()
                    }
                }
            }

            // Blocks the caller's thread until the peer reports the length or the launch fails.
            contentLength = try {
                runBlocking { firstReady.await() }
            } catch (e: Exception) {
                // Removes the temp file and resets transferStarted, so a later open starts over.
                runBlocking { dispose() }
                throw IOException("Remote track unavailable: ${e.message}", e)
            }

            Log.d(TAG, "open(track=${trackId}): file_start known after ${SystemClock.elapsedRealtime() - t0}ms (contentLength=$contentLength)")
        }

        Log.d(TAG, "open(track=${trackId}): requested position=${dataSpec.position} of contentLength=$contentLength (writtenBytes=$writtenBytes) at ${SystemClock.elapsedRealtime() - t0}ms")

        val startPos = dataSpec.position
        readPos = startPos
        // Remaining bytes from the requested position: length 5,000,000 at position 1,000,000
        // gives 4,000,000, and a position past the end gives 0.
        return if (contentLength != -1L && startPos >= 0) {
            (contentLength - startPos).coerceAtLeast(0)
        } else {
            C.LENGTH_UNSET.toLong()
        }
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0

        lock.withLock {
            // A loop, so every wake-up rechecks the condition before reading.
            while (readPos >= writtenBytes && !transferDone) {
                dataReady.await()
            }

            // Checked before the end-of-input test, so a failed transfer surfaces as an error, not
            // a clean end.
            transferError?.let { throw it }
            // The reader is null after dispose, which reads as end of input.
            val f = reader ?: return C.RESULT_END_OF_INPUT

            if (readPos >= writtenBytes && transferDone) {
                return C.RESULT_END_OF_INPUT
            }

            val available = (writtenBytes - readPos).toInt()
            // With writtenBytes 20000, readPos 16384 and readLength 8192, only 3616 bytes are
            // read.
            val toRead = available.coerceAtMost(readLength)
            // Seeks on every call because open may have moved readPos since the last read.
            f.seek(readPos)
            val read = f.read(buffer, offset, toRead)
            if (read > 0) {
                readPos += read
            }
            if (read > 0 && !firstReadLogged) {
                firstReadLogged = true
                Log.d(TAG, "read(track=$trackId): first data delivered after ${SystemClock.elapsedRealtime() - t0}ms (readPos=$readPos, writtenBytes=$writtenBytes, contentLength=$contentLength)")
            }
            return if (read < 0) C.RESULT_END_OF_INPUT else read
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {

    }

    override fun getUri(): Uri? = openedUri

    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    override fun close() {}

    suspend fun dispose() {
        // Set first so callbacks still arriving stop touching shared state during teardown.
        disposed = true
        val t1 = SystemClock.elapsedRealtime()
        peerSession.cancelCurrentTransfer()
        Log.d(TAG, "dispose(track=$trackId): cancelCurrentTransfer took ${SystemClock.elapsedRealtime() - t1}ms")
        transferJob?.cancel()
        transferJob = null

        lock.withLock {
            transferDone = true
            // Together with transferDone, this ends any waiting read and makes it return end of
            // input; clearing the error keeps it from throwing.
            writtenBytes = readPos
            transferError = null
            dataReady.signalAll()
        }

        // Closed after the lock is released; an onChunk write that hits the closed stream ends in
        // the disposed-guarded catch.
        writer?.close()
        writer = null
        reader?.close()
        reader = null
        tempFile?.delete()
        tempFile = null
        transferStarted = false
    }

    companion object {
        private const val TAG = "GrowingTempFileDataSource"
    }
}
