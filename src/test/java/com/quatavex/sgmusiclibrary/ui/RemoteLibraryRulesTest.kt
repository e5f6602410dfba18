/*
 * Tests two pure rules, called as suspending functions under runBlocking: which paired peer the
 * remote library shows, chosen from peer order and connection states, and which remote tracks a
 * search keeps.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState.CONNECTED
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState.CONNECTING
import com.quatavex.sgmusiclibrary.remote.PeerConnectionState.FAILED
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteLibraryRulesTest {
    @Test
    fun thePeerShownIsTheFirstConnectedElseConnectingElseAnyWithAState() = runBlocking {
        val pick = PickPeerToSelect()
        val peers = listOf("a", "b", "c", "d").map { PairedDeviceEntity(it, it, "token", 0) }
        // CONNECTED wins even when an earlier peer is failing or connecting.
        assertEquals("d", pick(peers, mapOf("a" to FAILED, "b" to CONNECTING, "d" to CONNECTED)))
        // With none connected, the first CONNECTING peer in list order is chosen, b before c.
        assertEquals("b", pick(peers, mapOf("a" to FAILED, "b" to CONNECTING, "c" to CONNECTING)))
        // Otherwise the first peer with any state is chosen, and with no states at all the result
        // is null.
        assertEquals("c", pick(peers, mapOf("c" to FAILED, "d" to FAILED)))
        assertEquals(null, pick(peers, emptyMap()))
    }

    @Test
    fun theSearchMatchesTitleArtistOrAlbumInAnyCase() = runBlocking {
        val filter = FilterTracksByQuery()
        val tracks = listOf(
            RemoteTrack(1, "Blue Moon", artist = "Ann"),
            RemoteTrack(2, "Red", album = "Moonlight"),
            RemoteTrack(3, "Green", artist = "MOON band", genre = "moon"),
            RemoteTrack(4, "Yellow", genre = "Moon"),
        )
        // "moon" matches title, album and artist in any case, but genre is not searched, so 4 is
        // left out.
        assertEquals(listOf(1L, 2L, 3L), filter(tracks, "moon").map { it.id })
        // A blank query returns the list unchanged.
        assertEquals(tracks, filter(tracks, "  "))
    }
}
