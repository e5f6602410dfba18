/*
 * Starts the app's UI and wires playback into it. The activity binds to the playback service and
 * keeps it in Compose state, so the screens recompose when the connection arrives or drops. It
 * passes the service, both view models, the settings and the remote device manager to AppRoot.
 * AppRoot builds the navigation graph and turns play and enqueue actions into queue entries. Local
 * tracks go straight to the service, while remote tracks go through coroutines launched in a
 * composition-scoped scope. While the service is null, every call through it is skipped.
 */
package com.quatavex.sgmusiclibrary

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.MiniPlayerBar
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import com.quatavex.sgmusiclibrary.ui.nav.AppDestination

import kotlinx.coroutines.launch

/**
 * The launcher activity: binds [PlaybackService] and shows [AppRoot] with the view models, the
 * settings, the remote device manager and the system pickers for adding music.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held in mutableStateOf so that assigning it on connect or disconnect recomposes AppRoot. It
     * is null until binding completes and after a disconnect, and the service?. calls then do
     * nothing.
     */
    private var service by mutableStateOf<PlaybackService?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The as? cast leaves service null instead of throwing when the binder is not a
            // LocalBinder.
            service = (binder as? PlaybackService.LocalBinder)?.service()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private val libraryViewModel: LibraryViewModel by viewModels()
    private val remoteLibraryViewModel: RemoteLibraryViewModel by viewModels()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A cancelled picker returns an empty list, which is ignored here.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) libraryViewModel.addFiles(uris)
    }
    /**
     * The uri is null when the user backs out of the folder picker, so nothing is added.
     */
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { libraryViewModel.addWatchedFolder(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding is asynchronous, so the first composition always sees a null service.
        // BIND_AUTO_CREATE creates the service if needed, and the binding is released in
        // onDestroy.
        bindService(Intent(this, PlaybackService::class.java), connection, Context.BIND_AUTO_CREATE)
        val settings = SettingsRepository(this)
        // The manager is taken from the application object instead of being built here, so every
        // screen shares one instance.
        val remoteDeviceManager = (application as SgMusicLibraryApp).remoteDeviceManager
        setContent {
            MaterialTheme {
                AppRoot(
                    service, libraryViewModel, remoteLibraryViewModel, settings, remoteDeviceManager,
                    { pickFiles.launch(arrayOf("audio/*")) },
                    { pickFolder.launch(null) },
                )
            }
        }
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }
}

@Composable
private fun AppRoot(
    service: PlaybackService?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    repository: SettingsRepository,
    remoteDeviceManager: RemoteDeviceManager,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val scope = rememberCoroutineScope()
    // The start index is found by id. For ids [5, 8, 9] and a tapped track with id 8, playback
    // starts at index 1. If the track is absent, -1 is passed on unchanged.
    val localPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit = { track, all ->
        service?.playQueue(all.map { QueueEntry.Local(it.id) }, all.indexOfFirst { it.id == track.id })
    }
    val localAddToQueue: (List<TrackWithNames>) -> Unit = { tracks ->
        service?.addToQueue(tracks.map { QueueEntry.Local(it.id) })
    }
    // Remote work runs as a coroutine so the click handler returns at once. Because the scope
    // belongs to AppRoot's composition, pending work is cancelled when AppRoot leaves composition.
    val remotePlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit = { track, uuid, all ->
        scope.launch(block = CacheAndPlayRemoteTracks(remoteLibraryViewModel, uuid, all, service, track))
    }
    val remoteAddToQueue: (List<RemoteTrack>, String) -> Unit = { tracks, uuid ->
        scope.launch(block = CacheAndEnqueueRemoteTracks(remoteLibraryViewModel, uuid, tracks, service))
    }
    Scaffold(bottomBar = {
        // The mini player is hidden on the full player and device screens; the navigation bar only on the device screen
        Column {
            // Tapping the mini player opens the full player screen.
            if (currentRoute != AppDestination.NOW_PLAYING.route && currentRoute != "remote_devices") MiniPlayerBar(service, libraryViewModel, remoteLibraryViewModel, { navController.navigate(AppDestination.NOW_PLAYING.route) })
            if (currentRoute != "remote_devices") NavigationBar { BottomBarItems(currentRoute, navController).invoke(this) }
        }
    }) { padding ->
        NavHost(navController = navController, startDestination = AppDestination.LIBRARY.route, modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
            composable(AppDestination.NOW_PLAYING.route) { NowPlayingRoute(service, libraryViewModel, remoteLibraryViewModel, repository).invoke(this, it) }
            composable(AppDestination.LIBRARY.route) { LibraryRoute(libraryViewModel, localPlayTrack, localAddToQueue, onAddFiles, onAddFolder, navController).invoke(this, it) }
            composable(AppDestination.FAVOURITES.route) { FavouritesRoute(libraryViewModel, localPlayTrack, localAddToQueue).invoke(this, it) }
            composable(AppDestination.PLAYLISTS.route) { PlaylistsRoute(libraryViewModel, localPlayTrack, localAddToQueue).invoke(this, it) }
            composable(AppDestination.REMOTE.route) { RemoteLibraryRoute(remoteLibraryViewModel, remotePlayTrack, remoteAddToQueue, navController).invoke(this, it) }
            // This raw route string must match the two checks in the bottom bar. If it is renamed
            // without updating them, the bars would show on this screen.
            composable("remote_devices") { RemoteDevicesRoute(remoteDeviceManager, navController).invoke(this, it) }
        }
    }
}
