/*
 * Sets up the WebRTC runtime at process start, builds one peer connection factory, opens the
 * shared library database and settings, and hands them, with a background scope, to one
 * RemoteDeviceManager, which it then starts.
 */
package com.quatavex.sgmusiclibrary

import android.app.Application
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.webrtc.PeerConnectionFactory

class SgMusicLibraryApp : Application() {
    /**
     * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var remoteDeviceManager: RemoteDeviceManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Global one-time init of the WebRTC runtime: must precede any PeerConnectionFactory.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                .createInitializationOptions(),
        )
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

        // SupervisorJob keeps one failed child coroutine from cancelling its siblings in this
        // app-wide scope, which runs on the IO dispatcher by default.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val db = LibraryDatabase.get(this)
        val settings = SettingsRepository(this)
        remoteDeviceManager = RemoteDeviceManager(
            context = applicationContext,
            peerConnectionFactory = factory,
            db = db,
            settings = settings,
            scope = scope,
        )
        remoteDeviceManager.start()
    }
}
