/*
 * Runs music playback as a media session service, with one ExoPlayer whose renderers receive an
 * equalizer and a visualizer processor. Session controllers see a queue-aware wrapper whose next
 * and previous commands call back into this service. Most queue actions first change the
 * QueueManager, then call loadCurrentAndPlay to turn the current entry into a local URI or a
 * remote stream, then persist the queue and position through the settings repository. A
 * PlaybackUiState snapshot is published after changes and every 250 ms, and the saved queue is
 * restored, prepared but not played, at creation.
 */
package com.quatavex.sgmusiclibrary.playback

import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.quatavex.sgmusiclibrary.SgMusicLibraryApp
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.eq.BiquadEqAudioProcessor
import com.quatavex.sgmusiclibrary.queue.PreviousAction
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.QueueManager
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import com.quatavex.sgmusiclibrary.remote.GrowingTempFileDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PlaybackService : MediaSessionService() {

    /**
     * Gives in-process clients the service instance itself, so they can call its public methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        fun service(): PlaybackService = this@PlaybackService
    }

    private val binder = LocalBinder()

    /**
     * Uses the media session binder when the superclass returns one for this intent, and falls
     * back to the local binder for other binds.
     */
    override fun onBind(intent: Intent?): IBinder {
        return super.onBind(intent) ?: binder
    }

    /**
     * Set in onCreate; touching these lateinit fields before onCreate throws.
     */
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSession
    private lateinit var settings: SettingsRepository
    private lateinit var db: LibraryDatabase
    internal lateinit var eqProcessor: BiquadEqAudioProcessor

    val queueManager = QueueManager()
    /** Cancelled at destroy; settings writes are launched NonCancellable so that a last change is still saved. */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Built with the service so the renderers factory and visualizerBars share one instance.
     */
    private val vizProcessor = VisualizerAudioProcessor()
    val visualizerBars: StateFlow<FloatArray>
        get() = vizProcessor.bars

    private val _uiState = MutableStateFlow(PlaybackUiState())
    val uiState = _uiState.asStateFlow()

    override fun onCreate() {
        super.onCreate()
        settings = SettingsRepository(this)
        db = LibraryDatabase.get(this)
        eqProcessor = BiquadEqAudioProcessor()

        val renderersFactory = EqRenderersFactory(this, eqProcessor, vizProcessor)
        // The true flag makes the player handle audio focus itself.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            .build()
        // Network wake mode holds CPU and Wi-Fi locks while playing, which remote streams read
        // over the network need.
        player.setWakeMode(C.WAKE_MODE_NETWORK)

        // The player only ever holds the current item, so controller skip commands must go through
        // the queue logic here.
        val wrappedPlayer: Player = QueueAwarePlayer(
            player = player,
            queueManager = queueManager,
            onNext = { next() },
            onPrevious = { previous() }
        )

        mediaSession = MediaSession.Builder(this, wrappedPlayer).build()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    // False lets QueueManager tell a track that ended on its own from a user skip.
                    advance(userInitiated = false)
                }
                publishState()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) = publishState()

            override fun onPlayerError(error: PlaybackException) {
                // A failed track is treated like a finished one, so playback moves on rather than
                // stalling.
                advance(userInitiated = false)
            }
        })

        serviceScope.launch {
            // Runs for the service's lifetime; each stored gains list is handed to EqGainsApplier.
            settings.eqGains.collect(EqGainsApplier(this@PlaybackService))
        }

        serviceScope.launch { restoreQueue() }
        serviceScope.launch { pollPosition() }
    }

    /**
     * Only ends when serviceScope is cancelled in onDestroy; 250 ms gives four position updates a
     * second.
     */
    private suspend fun pollPosition() {
        while (true) {
            publishState()
            delay(250)
        }
    }

    private fun publishState() {
        // toList copies the queue so the snapshot doesn't change with later queue edits; the
        // negative unset duration or position shows as 0.
        _uiState.value = PlaybackUiState(
            queue = queueManager.queue.toList(),
            currentPos = queueManager.currentPos,
            isPlaying = player.isPlaying,
            positionMs = player.currentPosition.coerceAtLeast(0),
            durationMs = player.duration.coerceAtLeast(0),
            shuffle = queueManager.shuffle,
            repeatMode = queueManager.repeatMode
        )
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = mediaSession

    override fun onDestroy() {
        // Blocks so the remote stream is disposed before the scope it runs in is cancelled and the
        // player released.
        activeRemoteDataSource?.let { runBlocking(block = DisposeRemoteDataSource(it)) }
        activeRemoteDataSource = null
        serviceScope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    fun playQueue(entries: List<QueueEntry>, startIndex: Int) {
        queueManager.setQueue(entries, startIndex)
        loadCurrentAndPlay()
        persistQueue()
    }

    fun togglePlayPause() {
        // In idle or ended there is nothing playable loaded, so the current entry is reloaded; the
        // early return skips publishState because loadCurrentAndPlay publishes itself.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            loadCurrentAndPlay()
            return
        } else if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
        publishState()
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
        publishState()
    }

    fun next() = advance(userInitiated = true)

    private fun advance(userInitiated: Boolean) {
        // Null means QueueManager found no next entry; the current track stays loaded but paused.
        val target = queueManager.advanceForward(userInitiated)
        if (target != null) {
            loadCurrentAndPlay()
            persistQueue()
        } else {
            player.pause()
            publishState()
        }
    }

    fun previous() {
        // The playback position lets QueueManager choose between restarting the track and moving
        // back.
        when (queueManager.previous(player.currentPosition)) {
            is PreviousAction.RestartCurrent -> player.seekTo(0)
            is PreviousAction.MoveTo -> {
                loadCurrentAndPlay()
                persistQueue()
            }
            PreviousAction.NothingToDo -> {}
        }
        publishState()
    }

    fun jumpTo(position: Int) {
        queueManager.jumpTo(position)
        loadCurrentAndPlay()
        persistQueue()
    }

    fun removeFromQueue(position: Int) {
        // Read before removeAt, since positions shift after removal; if the playing entry was
        // removed, whatever is now current is loaded, or playback stops when none is.
        val wasCurrent = position == queueManager.currentPos
        queueManager.removeAt(position)
        if (wasCurrent) {
            loadCurrentAndPlay()
        }
        persistQueue()
        publishState()
    }

    fun setShuffle(on: Boolean) {
        queueManager.shuffle = on
        // NonCancellable so the write finishes even if the service is destroyed meanwhile.
        serviceScope.launch(NonCancellable) { settings.setShuffle(on) }
        publishState()
    }

    fun setRepeatMode(mode: RepeatMode) {
        queueManager.repeatMode = mode
        serviceScope.launch(NonCancellable) { settings.setRepeatMode(mode.wireValue) }
        publishState()
    }

    fun setEqGains(gains: List<Float>) {
        // Nothing is applied here; the saved gains reach the equalizer through the eqGains
        // collector started in onCreate.
        serviceScope.launch(NonCancellable) { settings.setEqGains(gains) }
    }

    /**
     * At most one remote stream is held; it is disposed by the next remote load or in onDestroy.
     */
    private var activeRemoteDataSource: GrowingTempFileDataSource? = null

    /**
     * Publishes before the async lookup so the UI shows the new position at once; a missing entry
     * stops playback.
     */
    private fun loadCurrentAndPlay() {
        val entry = queueManager.currentEntry()
        publishState()
        if (entry == null) {
            player.stop()
            return
        }

        when (entry) {
            is QueueEntry.Local -> {
                serviceScope.launch {
                    val track = db.trackDao().getEntity(entry.trackId)
                    // A later load has taken over while this one looked the track up.
                    if (queueManager.currentEntry() != entry) return@launch
                    // A track missing from the database stops playback rather than skipping to the
                    // next entry.
                    if (track == null) return@launch player.stop()
                    val item = MediaItem.fromUri(Uri.parse(track.contentUriOrPath))
                    player.setMediaItem(item)
                    player.prepare()
                    player.play()
                }
            }
            is QueueEntry.Remote -> {
                serviceScope.launch {
                    // With no session for the peer, playback stops.
                    val session = (applicationContext as SgMusicLibraryApp).remoteDeviceManager
                        .getSession(entry.peerUuid) ?: return@launch player.stop()

                    // Release the previous remote stream before opening a new one
                    activeRemoteDataSource?.dispose()
                    // Checked after the old stream is released, so a superseded load still frees
                    // it but opens nothing new.
                    if (queueManager.currentEntry() != entry) return@launch
                    val dataSource = GrowingTempFileDataSource(
                        cacheDir = cacheDir,
                        scope = serviceScope,
                        peerSession = session,
                        trackId = entry.trackId
                    )
                    // Kept so the next remote load or onDestroy can dispose it.
                    activeRemoteDataSource = dataSource

                    // The factory always hands back this one data source, so reads go through it
                    // whatever the URI says.
                    val mediaSource = ProgressiveMediaSource.Factory { dataSource }
                        .createMediaSource(MediaItem.fromUri("remote://${entry.peerUuid}/${entry.trackId}"))

                    player.setMediaSource(mediaSource)
                    player.prepare()
                    player.play()
                }
            }
        }
    }

    /**
     * Only local entries are prepared here; a remote current entry is left unloaded until play.
     */
    private fun prepareCurrentWithoutPlaying() {
        val entry = queueManager.currentEntry() ?: return
        if (entry is QueueEntry.Local) {
            serviceScope.launch {
                val track = db.trackDao().getEntity(entry.trackId) ?: return@launch
                if (queueManager.currentEntry() != entry) return@launch
                val item = MediaItem.fromUri(Uri.parse(track.contentUriOrPath))
                player.setMediaItem(item)
                player.prepare()
            }
        }
    }

    fun addToQueue(entries: List<QueueEntry>) {
        // Checked before adding, so only a queue that was empty gets its new first entry prepared
        // without playing.
        val wasEmpty = queueManager.queue.isEmpty()
        queueManager.addEntries(entries)
        if (wasEmpty) prepareCurrentWithoutPlaying()
        persistQueue()
        publishState()
    }

    private fun persistQueue() {
        serviceScope.launch(NonCancellable) {
            // The queue is serialized when the coroutine runs, so it saves the state at that
            // moment rather than at launch.
            settings.saveQueue(queueManager.serializeEntries(), queueManager.currentPos)
        }
    }

    /**
     * Entries that fail to deserialize are dropped while the stored position is passed as is;
     * shuffle and repeat take the first stored value, and the current entry is prepared but not
     * played.
     */
    private suspend fun restoreQueue() {
        val (encoded, pos) = settings.loadQueue()
        val entries = encoded.mapNotNull { QueueEntry.deserialize(it) }
        val shuffle = settings.shuffle.first()
        val repeat = RepeatMode.fromWireValue(settings.repeatMode.first())
        queueManager.restore(entries, pos, shuffle, repeat)
        prepareCurrentWithoutPlaying()
        publishState()
    }
}
