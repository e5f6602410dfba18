package com.quatavex.sgmusiclibrary.remote

import com.quatavex.sgmusiclibrary.host.AppHost
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLibraryTest : DesktopTest() {
    private val desktop get() = standIn!!.desktop
    private fun idOf(title: String) = desktop.library.tracks.first { it.title == title }.id

    private fun openRemote() {
        pairAndConnect()
        tap("Back")
        tap("Remote")
        assertShown("Song Two")
    }

    @Test
    fun listsTheDesktopsLibraryByTabAndSearchAndTogglesItsFavourite() {
        openRemote()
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
        assertEquals(setOf(idOf("Song Two")), desktop.library.favourites)
    }

    @Test
    fun aRemoteTrackStreamsAndPlaysToItsEndAndOthersQueue() {
        openRemote()
        tap("Song One")
        val entry = QueueEntry.Remote(desktop.uuid, idOf("Song One"))
        play { AppHost.service.uiState.value.let { it.queue.contains(entry) && it.isPlaying } }
        // The shown list is the queue: both stream and play through to the end.
        play { AppHost.service.uiState.value.let { it.currentPos == 1 && !it.isPlaying && it.positionMs > 1000 } }
        longPress("Song Two")
        tap("Add to queue")
        assertEquals(QueueEntry.Remote(desktop.uuid, idOf("Song Two")), AppHost.service.uiState.value.queue.last())
        tap("Now Playing")
        assertShown("Song Two")
        tap("Queue")
        assertShown("Remote: Desk Artist — Desk Album")
    }
}
