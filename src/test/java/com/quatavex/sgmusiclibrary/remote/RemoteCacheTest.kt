package com.quatavex.sgmusiclibrary.remote

import com.quatavex.sgmusiclibrary.host.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Remote tab across a relaunch: the cache of the last session first, the desktop's answer after. */
@RunWith(RobolectricTestRunner::class)
class RemoteCacheTest : DesktopTest() {
    private val desktop get() = standIn!!.desktop

    @Test
    fun theCachedListIsShownUntilTheDesktopAnswersThenReplaced() {
        pairAndConnect()
        tap("Back")
        tap("Remote")
        assertShown("Song Two")
        val cache = db.cachedRemoteTrackDao()
        fun cachedTitles() = runBlocking { cache.getByPeer(desktop.uuid) }.map { it.title }
        assertTrue(AppHost.waitUntil(compose) { cachedTitles() == listOf("Song One", "Song Two") })
        val songOne = desktop.library.tracks.first { it.title == "Song One" }.id
        runBlocking { cache.insertAll(listOf(cache.getByPeerAndId(desktop.uuid, songOne)!!.copy(title = "Old Song"))) }
        // The next start finds the desktop away: its cached list is what the Remote tab shows.
        desktop.stop()
        controller = AppHost.relaunch(controller)
        tap("Remote")
        assertShown("Old Song")
        desktop.start()
        tap("Remote devices")
        tap("Disconnect")
        tap("Connect")
        assertConnected()
        tap("Back")
        assertShown("Song One")
        assertGone("Old Song")
        assertTrue(AppHost.waitUntil(compose) { cachedTitles() == listOf("Song One", "Song Two") })
    }
}
