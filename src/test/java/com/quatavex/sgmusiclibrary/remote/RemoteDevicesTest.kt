package com.quatavex.sgmusiclibrary.remote

import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.AppTest
import com.quatavex.sgmusiclibrary.SgMusicLibraryApp
import com.quatavex.sgmusiclibrary.TestMusic
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.desktop.DesktopStandIn
import com.quatavex.sgmusiclibrary.host.AppHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app against the desktop stand-in (relay and desktop) on this machine. */
abstract class DesktopTest : AppTest() {
    protected val app get() = ApplicationProvider.getApplicationContext<SgMusicLibraryApp>()
    protected val manager get() = app.remoteDeviceManager
    protected val desktop get() = standIn!!.desktop

    @Before
    fun startDesktop() {
        if (standIn != null) return
        // Deleting the folder clears files left by an earlier run, so the desktop library holds
        // exactly these two tracks.
        val music = File("target/desktop-music").apply { deleteRecursively() }
        // The keys are WAV INFO chunk ids, which the desktop library reads as title, artist,
        // album, genre and year.
        TestMusic.wav(File(music, "one.wav"), 440.0, 2.0, tags = mapOf("INAM" to "Song One", "IART" to "Desk Artist", "IPRD" to "Desk Album", "IGNR" to "Rock", "ICRD" to "2001"))
        // Song Two sits in a subfolder and carries only a title.
        TestMusic.wav(File(music, "sub/two.wav"), 660.0, 2.0, tags = mapOf("INAM" to "Song Two"))
        standIn = DesktopStandIn(8787, "123456", music).start()
    }

    /** Opens the devices screen once the app has registered with the relay. */
    protected fun openDevices() {
        compose.mainClock.autoAdvance = false
        controller = AppHost.launch()
        // Polls the relay for up to 15 seconds for the UUID the app keeps in its settings before
        // any screen is touched.
        val uuid = runBlocking { SettingsRepository(app).getOrCreateDeviceUuid() }
        assertTrue("not registered", AppHost.waitUntil(compose, 15_000) { standIn!!.relay.isRegistered(uuid) })
        tap("More options")
        tap("Remote devices")
    }

    protected fun pair(code: String) {
        type(code)
        tap("Pair")
    }

    protected fun pairAndConnect() {
        openDevices()
        pair("123456")
        assertShown(" Paired with SG Desktop")
        assertConnected()
    }

    /**
     * Both must hold within 30 seconds: the manager's state for the desktop is CONNECTED and
     * "Connected" is on screen.
     */
    protected fun assertConnected() =
        assertTrue("not connected", AppHost.waitUntil(compose, 30_000) { manager.sessionStates.value[desktop.uuid] == PeerConnectionState.CONNECTED && shown("Connected") })

    companion object {
        var standIn: DesktopStandIn? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class RemoteDevicesTest : DesktopTest() {
    @Test
    fun pairsWithTheDesktopsCodeAndConnects() {
        pairAndConnect()
        val stored = runBlocking { LibraryDatabase.get(app).pairedDeviceDao().getAll() }
        // Pairing stores exactly one row with the desktop's UUID and name, and a connection time
        // is set on it.
        assertEquals(listOf(desktop.uuid to "SG Desktop"), stored.map { it.peerDeviceUuid to it.peerName })
        assertTrue(stored.single().lastConnectedAt > 0)
    }

    @Test
    fun connectDisconnectAndUnpair() {
        pairAndConnect()
        tap("Disconnect")
        assertShown("Disconnected")
        // Disconnecting removes the desktop's entry from the state map rather than giving it
        // another state.
        assertNull(manager.sessionStates.value[desktop.uuid])
        tap("Connect")
        assertConnected()
        tap("Unpair")
        assertShown("No paired devices yet.")
        assertNull(manager.getSession(desktop.uuid))
        // The row's deletion is polled, since the table may change only after the screen has.
        assertTrue(AppHost.waitUntil(compose) { runBlocking { LibraryDatabase.get(app).pairedDeviceDao().getAll() }.isEmpty() })
    }

    @Test
    fun aWrongCodeIsDeclined() {
        openDevices()
        pair("000000")
        assertShown("Pairing declined by the desktop.")
        assertTrue(runBlocking { LibraryDatabase.get(app).pairedDeviceDao().getAll() }.isEmpty())
    }

    @Test
    fun pairingWithoutTheRelaySaysSo() {
        standIn!!.stop()
        standIn = null // the next run starts a new one
        compose.mainClock.autoAdvance = false
        controller = AppHost.launch()
        tap("More options")
        tap("Remote devices")
        pair("123456")
        assertShown("Not connected to relay yet. Try again in a moment.")
    }
}
