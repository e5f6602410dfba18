package com.quatavex.sgmusiclibrary.remote

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.quatavex.sgmusiclibrary.host.AppHost
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLibraryTest : DesktopTest() {
    /**
     * Track ids come from the desktop library, so they are looked up by title rather than written
     * out.
     */
    private fun idOf(title: String) = desktop.library.tracks.first { it.title == title }.id

    private fun openRemote() {
        pairAndConnect()
        tap("Back")
        tap("Remote")
        // Song Two on screen marks that the desktop's list has arrived.
        assertShown("Song Two")
    }

    @Test
    fun listsTheDesktopsLibraryByTabAndSearchAndTogglesItsFavourite() {
        openRemote()
        // The "artist — album" line appears only for Song One, the one track tagged with both.
        assertShown("Desk Artist — Desk Album")
        tap("Artists")
        tap("Desk Artist")
        assertShown("Song One")
        assertGone("Song Two")
        tap("Back")
        tap("Year")
        assertShown("2001")
        tap("All")
        type("two")
        assertGone("Song One")
        assertShown("Song Two")
        tap("Favourite Song Two")
        assertShown("Unfavourite Song Two")
        // The heart toggled in the app reaches the desktop's own favourite set.
        assertEquals(setOf(idOf("Song Two")), desktop.library.favourites)
    }

    @Test
    fun aRemoteTrackStreamsAndPlaysToItsEndAndOthersQueue() {
        openRemote()
        // A remote track is queued as its peer's UUID with the desktop's track id.
        val entry = QueueEntry.Remote(desktop.uuid, idOf("Song One"))
        // A track whose bytes have all arrived can play through within one step of the clock: every published state is seen.
        var played = false
        val seen = CoroutineScope(Dispatchers.Unconfined).launch {
            // played only ever turns true, so a later state cannot undo a moment of playing the
            // entry.
            AppHost.service.uiState.collect { if (it.queue.contains(entry) && it.isPlaying) played = true }
        }
        tap("Song One")
        play { played }
        seen.cancel()
        // The shown list is the queue: both stream and play through to the end.
        play { AppHost.service.uiState.value.let { it.currentPos == 1 && !it.isPlaying && it.positionMs > 1000 } }
        longPress("Song Two")
        tap("Add to queue")
        // Add to queue appends the track at the end as a Remote entry.
        assertEquals(QueueEntry.Remote(desktop.uuid, idOf("Song Two")), AppHost.service.uiState.value.queue.last())
        tap("Now Playing")
        assertShown("Song Two")
        tap("Queue")
        assertShown("Remote: Desk Artist — Desk Album")
    }

    @Test
    fun theCachedListIsShownUntilTheDesktopAnswersThenReplaced() {
        openRemote()
        val cache = db.cachedRemoteTrackDao()
        fun cachedTitles() = runBlocking { cache.getByPeer(desktop.uuid) }.map { it.title }
        // Once connected, the desktop's list is written to the cache; the test waits for both
        // titles.
        assertTrue(AppHost.waitUntil(compose) { cachedTitles() == listOf("Song One", "Song Two") })
        // One cached title is changed, so the screen can show whether it came from the cache or
        // from the desktop.
        runBlocking { cache.insertAll(listOf(cache.getByPeerAndId(desktop.uuid, idOf("Song One"))!!.copy(title = "Old Song"))) }
        // The next start finds the desktop away: its cached list is what the Remote tab shows.
        desktop.stop()
        controller = AppHost.relaunch(controller)
        tap("Remote")
        assertShown("Old Song")
        desktop.start()
        tap("Remote devices")
        tap("Disconnect")
        // Disconnecting and connecting again makes the app ask the returned desktop for its list.
        tap("Connect")
        assertConnected()
        tap("Back")
        assertShown("Song One")
        assertGone("Old Song")
        // The fresh answer replaces the cache as well as the screen.
        assertTrue(AppHost.waitUntil(compose) { cachedTitles() == listOf("Song One", "Song Two") })
    }

    private val uri = Uri.parse("sg-remote://desktop/track")
    private fun source(trackId: Long) =
        GrowingTempFileDataSource(tmp.root, CoroutineScope(Dispatchers.IO), manager.getSession(desktop.uuid)!!, trackId)

    private fun DataSource.readAll(bufferSize: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(bufferSize)
        while (true) {
            val read = read(buffer, 0, bufferSize)
            // Reads may return fewer bytes than asked, so only the count read is kept, until end
            // of input.
            if (read == C.RESULT_END_OF_INPUT) return out.toByteArray()
            out.write(buffer, 0, read)
        }
    }

    /** Runs [block] on a thread of its own, as ExoPlayer's loader does, while the main thread runs on. */
    private fun <T> loader(block: () -> T): T {
        val task = FutureTask(block)
        Thread(task).start()
        assertTrue(AppHost.waitUntil(compose) { task.isDone })
        // Unwrapping the ExecutionException lets callers such as assertThrows see the transfer's
        // own IOException.
        return try { task.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    @Test
    fun aTransferReadsWholeAcrossChunksAndAfterASeek() {
        pairAndConnect()
        val bytes = desktop.library.track(idOf("Song One"))!!.file.readBytes()
        val source = source(idOf("Song One"))
        loader {
            // Opened at position 0, the length is the whole file's size.
            assertEquals(bytes.size.toLong(), source.open(DataSpec(uri)))
            // 5000 and 7000 bytes a read don't divide the desktop's 16 KB chunks.
            assertArrayEquals(bytes, source.readAll(5000))
            // Opened at 20,000, the length is what remains after it, and the read returns exactly
            // that tail.
            assertEquals(bytes.size - 20_000L, source.open(DataSpec.Builder().setUri(uri).setPosition(20_000).build()))
            assertArrayEquals(bytes.copyOfRange(20_000, bytes.size), source.readAll(7000))
        }
    }

    @Test
    fun aTransferThatErrorsOrIsCancelledEndsAndLeavesTheChannelFree() {
        pairAndConnect()
        // Id 9,999 names no track, and the desktop's refusal reaches open as an IOException
        // carrying its message.
        val error = assertThrows(IOException::class.java) { loader { source(9_999).open(DataSpec(uri)) } }
        assertTrue(error.message, error.message!!.contains("No such track."))
        val cancelled = source(idOf("Song Two"))
        loader {
            cancelled.open(DataSpec(uri))
            runBlocking { cancelled.dispose() }
            // After dispose, read reports end of input instead of throwing.
            assertEquals(C.RESULT_END_OF_INPUT, cancelled.read(ByteArray(100), 0, 100))
        }
        // Neither the refused nor the cancelled transfer leaves a file in the temp folder.
        assertEquals(emptyList<String>(), tmp.root.list()!!.toList())
        val next = source(idOf("Song One"))
        // A new transfer on the same session reads Song One whole, so the earlier two left the
        // channel free.
        val bytes = loader { next.open(DataSpec(uri)); next.readAll(5000) }
        assertArrayEquals(desktop.library.track(idOf("Song One"))!!.file.readBytes(), bytes)
    }
}
