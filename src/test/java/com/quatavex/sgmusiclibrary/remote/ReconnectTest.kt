package com.quatavex.sgmusiclibrary.remote

import android.content.Context
import android.net.ConnectivityManager
import com.quatavex.sgmusiclibrary.host.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** A class of one run: ProcessLifecycleOwner follows the activities of the first run in its JVM only. */
@RunWith(RobolectricTestRunner::class)
class ReconnectTest : DesktopTest() {
    /**
     * The session object itself is compared by identity, so a reconnect shows up as a new
     * instance.
     */
    private fun session() = manager.getSession(desktop.uuid)

    private fun assertReconnected(from: PeerSession?, timeoutMs: Long = 30_000) = assertTrue(
        "not reconnected",
        AppHost.waitUntil(compose, timeoutMs) { session() !== from && manager.sessionStates.value[desktop.uuid] == PeerConnectionState.CONNECTED },
    )

    @Test
    fun reconnectsAtStartInTheForegroundOnANetworkChangeAndRetriesAFailedSession() {
        pairAndConnect()
        // A new process dials the paired desktop at start.
        var before = session()
        controller = AppHost.relaunch(controller)
        assertReconnected(before)
        tap("More options")
        tap("Remote devices")
        assertShown("Connected")
        // Back in the foreground, a session that is not connected is dialled again.
        tap("Disconnect")
        assertShown("Disconnected")
        // Stopping and restarting the activity sends the app to the background and brings it back
        // to the foreground.
        controller.pause().stop()
        AppHost.idle(1000)
        controller.start().resume()
        assertConnected()
        // A change of network reconnects the relay and then every session.
        before = session()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Each callback sees two different networks in turn, as on a switch from one network to
        // another.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)); it.onAvailable(ShadowNetwork.newInstance(2)) }
        assertReconnected(before)
        // A session that fails shows so, and the 30-second retry loop dials it again once the desktop is back.
        desktop.stop()
        assertShown("Connection failed")
        before = session()
        desktop.start()
        // 45 s covers one 30-second retry period plus the time to connect.
        assertReconnected(before, 45_000)
        assertShown("Connected")
    }
}
