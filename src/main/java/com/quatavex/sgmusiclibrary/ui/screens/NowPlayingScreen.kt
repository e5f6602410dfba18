/*
 * Renders the now-playing screen from the playback service's UI state, works out metadata and
 * album art for the current queue entry, and hosts the queue sheet and the EQ dialog as overlays.
 * The current entry is picked from the queue by position. Local entries are observed through the
 * library view model, while remote entries are looked up in the remote track cache. Local art
 * comes from loadAlbumArt on the IO dispatcher, and remote art comes from a per-peer art cache
 * backed by the peer's session. Transport, seek, favourite, repeat and EQ actions call back into
 * the service, library view model or settings repository, and their effects return through the
 * collected flows.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LinearScale
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.R
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.eq.EqPresets
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import com.quatavex.sgmusiclibrary.remote.RemoteAlbumArtCache
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOf

/**
 * The Now Playing screen: album art (or a visualizer), track info with a favourite toggle, a seek
 * slider, transport controls (shuffle / previous / play-pause / next / repeat) and Queue and EQ
 * buttons.
 *
 * [service] is null until the playback service is available; meanwhile this screen shows a
 * "starting engine" placeholder instead of transport controls.
 */
@Composable
fun NowPlayingScreen(
    service: PlaybackService?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    settings: SettingsRepository,
    modifier: Modifier = Modifier,
) {
    val svc = service
    // This is an early return inside a composable, so none of the state, effects or controls below
    // are composed while the service is null. Their remembered values are created only once the
    // service arrives.
    if (svc == null) {
        Text(
            text = "Starting playback engine…",
            modifier = modifier.padding(16.dp),
        )
        return
    }

    // Collection pauses while the lifecycle is below STARTED, so the screen reads the latest state
    // when it returns to the foreground.
    val state by svc.uiState.collectAsStateWithLifecycle()
    // getOrNull turns an empty queue or an out-of-range currentPos into null instead of throwing,
    // and the title then reads "Nothing playing".
    val currentEntry = state.queue.getOrNull(state.currentPos)
    // Only local entries carry a library track id. For a remote entry this is null, and metadata
    // comes from the remote cache below instead.
    val currentItemId = (currentEntry as? QueueEntry.Local)?.trackId
    // The remember is keyed on the id, so the flow is rebuilt only when the current local track
    // changes; otherwise each recomposition would restart collection. flowOf(null) emits a single
    // null, which clears currentTrack for remote or absent entries.
    val currentTrackFlow = remember(currentItemId) {
        currentItemId?.let { libraryViewModel.observeTrack(it) } ?: flowOf(null)
    }
    // Until the first emission the value is null, so the title briefly shows its fallback text.
    val currentTrack by currentTrackFlow.collectAsStateWithLifecycle(initialValue = null)
    // This is filled by the effect below with the cached metadata of a remote entry, and holds
    // null for local entries.
    var currentRemote by remember { mutableStateOf<CachedRemoteTrackEntity?>(null) }
    // The effect is keyed on the whole entry, so switching to a different peer or track id reruns
    // the lookup. Switching to a local entry resets the value to null.
    LaunchedEffect(currentEntry) {
        val entry = currentEntry
        currentRemote = if (entry is QueueEntry.Remote) {
            remoteLibraryViewModel.getCachedTrack(entry.peerUuid, entry.trackId)
        } else null
    }

    val context = LocalContext.current
    val watchedFolders by libraryViewModel.watchedFolders.collectAsStateWithLifecycle()
    var albumArt by remember { mutableStateOf<ImageBitmap?>(null) }
    // Nothing keys this remember, so one cache instance is reused across every track for the life
    // of this composition.
    val albumArtCache = remember { RemoteAlbumArtCache(context) }
    var remoteAlbumArt by remember { mutableStateOf<ImageBitmap?>(null) }
    // The effect reruns when the track path or the watched folders change, because the folder list
    // decides which trees the cover-file fallback searches. Clearing first stops the previous
    // track's art from showing while the next one loads.
    LaunchedEffect(currentTrack?.contentUriOrPath, watchedFolders) {
        albumArt = null
        val path = currentTrack?.contentUriOrPath ?: return@LaunchedEffect
        // loadAlbumArt blocks on the metadata retriever and content resolver queries, so it runs
        // on the IO dispatcher. Only the tree URI strings of the watched folders are passed.
        albumArt = withContext(Dispatchers.IO) {
            loadAlbumArt(context, path, watchedFolders.map { it.treeUri })
        }
    }
    // Album art for remote tracks: the local cache first, then the peer.
    LaunchedEffect(currentEntry) {
        // Clearing first stops a previous remote image from lingering, and it stays null whenever
        // the current entry is local or missing.
        remoteAlbumArt = null
        val entry = currentEntry as? QueueEntry.Remote ?: return@LaunchedEffect
        // The cache calls below are given the peer, artist and album rather than the track id, and
        // artist or album may be null when the track is not cached.
        val cached = remoteLibraryViewModel.getCachedTrack(entry.peerUuid, entry.trackId)
        val artist = cached?.artist
        val album = cached?.album
        // A cached file ends the effect early: it is decoded and shown, and the peer is not
        // contacted. If decoding fails, the art stays null and no fetch follows.
        withContext(Dispatchers.IO) { albumArtCache.getCachedFile(entry.peerUuid, artist, album) }?.let { cachedFile ->
            remoteAlbumArt = withContext(Dispatchers.IO) {
                BitmapFactory.decodeFile(cachedFile.absolutePath)?.asImageBitmap()
            }
            return@LaunchedEffect
        }
        if (albumArtCache.hasNoArtMarker(entry.peerUuid, artist, album)) return@LaunchedEffect
        // With no session for the peer, the effect stops without writing a marker, so a later run
        // can still try the fetch.
        val remote = remoteLibraryViewModel.getSession(entry.peerUuid) ?: return@LaunchedEffect
        // Any exception from the fetch is handled exactly like a missing picture.
        val fetched = try {
            remote.getAlbumArt(entry.trackId)
        } catch (e: Exception) {
            null
        }
        // A failed request and a missing picture both end here, and both write the no-art marker
        // for this peer, artist and album.
        if (fetched == null) {
            withContext(Dispatchers.IO) { albumArtCache.markNoArt(entry.peerUuid, artist, album) }
            return@LaunchedEffect
        }
        // The result is destructured into raw bytes and a MIME type, and both are handed to the
        // store.
        val (bytes, mime) = fetched
        // The bytes are written to the cache first and then decoded from the written file, so the
        // image shown is the same file a later cache hit will read.
        val file = withContext(Dispatchers.IO) {
            albumArtCache.store(entry.peerUuid, artist, album, bytes, mime)
        }
        remoteAlbumArt = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
        }
    }
    // Local art takes precedence, and remote art shows only when the local value is null. Each
    // effect clears its own value and stops for the other kind of entry, so normally at most one
    // is set.
    val displayArt = albumArt ?: remoteAlbumArt

    val visualizerBars by svc.visualizerBars.collectAsStateWithLifecycle()
    // FLAT is used as the initial value so the EQ dialog has gains to show before settings emit.
    val eqGains by settings.eqGains.collectAsStateWithLifecycle(initialValue = EqPresets.FLAT)
    // This scope is tied to this composition and is used to launch the suspend settings writes
    // from the EQ callbacks, which are not suspend functions.
    val scope = rememberCoroutineScope()
    var showQueue by remember { mutableStateOf(false) }
    var showEq by remember { mutableStateOf(false) }
    var showVisualizer by remember { mutableStateOf(false) }
    // A value of -1 means no drag is in progress. Any value of 0 or more is the position the user
    // has dragged to, in milliseconds.
    var seekDraft by remember { mutableFloatStateOf(-1f) }
    // While a drag is in progress the slider shows the draft, so position updates from the service
    // do not pull the thumb back. For example, if playback is at 30000 ms and the user drags to
    // 90000, the slider shows 90000 until release.
    val sliderValue = if (seekDraft >= 0f) seekDraft else state.positionMs.toFloat()

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // Album art area with visualizer overlay toggle.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp)),
        ) {
            // The visualizer covers the art when toggled on. The art effects above keep running
            // regardless, so the art is ready when the user toggles back.
            if (showVisualizer) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    VisualizerBars(
                        bars = visualizerBars,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp, vertical = 24.dp),
                    )
                }
            } else if (displayArt != null) {
                Image(
                    bitmap = displayArt,
                    contentDescription = "Album art",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // When there is no art, a placeholder shows the app logo at 35% opacity.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.sg_logo),
                        contentDescription = null,
                        modifier = Modifier.size(140.dp),
                        contentScale = ContentScale.Fit,
                        alpha = 0.35f,
                    )
                }
            }

            // Toggle button in top-right corner of album art.
            IconButton(
                onClick = { showVisualizer = !showVisualizer },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.6f), CircleShape),
            ) {
                Icon(
                    imageVector = if (showVisualizer) Icons.Filled.MusicNote else Icons.Filled.GraphicEq,
                    contentDescription = if (showVisualizer) "Show album art" else "Show visualizer",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        Row(
            modifier = Modifier
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The title comes from the local track, then the remote cache. "…" means an entry
                // exists but its metadata has not arrived, while "Nothing playing" means there is
                // no current entry.
                Text(
                    text = currentTrack?.title
                        ?: currentRemote?.title
                        ?: if (currentEntry == null) "Nothing playing" else "…",
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops missing parts, so the dash appears only between two present
                // values. An artist alone shows just the artist, and neither gives an empty line.
                Text(
                    text = listOfNotNull(
                        currentTrack?.artist ?: currentRemote?.artist,
                        currentTrack?.album ?: currentRemote?.album,
                    ).joinToString(" — "),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The button acts only on local tracks; for remote entries currentTrack is null and a
            // tap does nothing. The new flag sent is the negation of the current one.
            IconButton(
                onClick = { currentTrack?.let { libraryViewModel.toggleFavourite(it.id, !it.isFavourite) } },
            ) {
                Icon(
                    imageVector = if (currentTrack?.isFavourite == true) Icons.Filled.Favorite
                    else Icons.Filled.FavoriteBorder,
                    contentDescription = "Favourite",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // The range floor of 1 keeps a zero duration from producing an empty 0..0 range; for
        // example, a durationMs of 0 gives 0f..1f. On release the draft is sent to seekTo and
        // reset to -1, so the slider follows the live position again.
        Slider(
            value = sliderValue,
            onValueChange = { seekDraft = it },
            valueRange = 0f..state.durationMs.toFloat().coerceAtLeast(1f),
            onValueChangeFinished = {
                svc.seekTo(seekDraft.toLong())
                seekDraft = -1f
            },
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // These labels show the live position from the service, not the drag draft.
            Text(text = formatDuration(state.positionMs), style = MaterialTheme.typography.bodySmall)
            Text(text = formatDuration(state.durationMs), style = MaterialTheme.typography.bodySmall)
        }

        // Transport controls.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new shuffle value is the negation of the service's current state, and the icon
            // tint reflects that same state.
            IconButton(onClick = { svc.setShuffle(!state.shuffle) }, modifier = Modifier.size(52.dp)) {
                Icon(
                    Icons.Filled.Shuffle, contentDescription = "Shuffle",
                    modifier = Modifier.size(26.dp),
                    tint = if (state.shuffle) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
            IconButton(onClick = { svc.previous() }, modifier = Modifier.size(64.dp)) {
                Icon(Icons.Filled.SkipPrevious, contentDescription = "Previous", modifier = Modifier.size(40.dp))
            }
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable { svc.togglePlayPause() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(44.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            IconButton(onClick = { svc.next() }, modifier = Modifier.size(64.dp)) {
                Icon(Icons.Filled.SkipNext, contentDescription = "Next", modifier = Modifier.size(40.dp))
            }
            // Each tap cycles OFF to ALL to ONE and back to OFF. The when expression has no else
            // branch, so it must cover every RepeatMode.
            IconButton(
                onClick = {
                    svc.setRepeatMode(
                        when (state.repeatMode) {
                            RepeatMode.OFF -> RepeatMode.ALL
                            RepeatMode.ALL -> RepeatMode.ONE
                            RepeatMode.ONE -> RepeatMode.OFF
                        },
                    )
                },
                modifier = Modifier.size(52.dp),
            ) {
                // The RepeatOne icon appears only for ONE, while the highlighted tint applies to
                // both ALL and ONE.
                Icon(
                    imageVector = if (state.repeatMode == RepeatMode.ONE) Icons.Filled.RepeatOne
                    else Icons.Filled.Repeat,
                    contentDescription = "Repeat",
                    modifier = Modifier.size(26.dp),
                    tint = if (state.repeatMode != RepeatMode.OFF) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        // Queue and EQ buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            OutlinedButton(onClick = { showQueue = true }) {
                Text("Queue")
            }
            OutlinedButton(onClick = { showEq = true }) {
                Text("EQ")
            }
        }
    }

    // The overlays are composed outside the Column. Each stays on screen while its flag is true,
    // and its dismiss callback clears that flag.
    if (showQueue) {
        QueueBottomSheet(
            service = svc,
            libraryViewModel = libraryViewModel,
            remoteLibraryViewModel = remoteLibraryViewModel,
            onDismiss = { showQueue = false },
        )
    }

    if (showEq) {
        // onGainChange copies the current gains, replaces a single band and writes back the whole
        // list; for example, setting band 2 to 3 dB writes the same list with index 2 set to 3.0.
        // Presets are passed to settings by name only.
        EqDialog(
            eqGains = eqGains,
            onGainChange = { idx, dB ->
                val newGains = eqGains.toMutableList()
                newGains[idx] = dB
                scope.launch { settings.setEqGains(newGains) }
            },
            onPresetSelected = { presetName ->
                scope.launch { settings.setEqPreset(presetName) }
            },
            onDismiss = { showEq = false },
        )
    }
}

/**
 * The queue as a bottom sheet, with the now-playing entry highlighted.
 */
@Composable
private fun QueueBottomSheet(
    service: PlaybackService,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    onDismiss: () -> Unit,
) {
    // The sheet collects the service state itself, so rows, the highlight and the count update
    // while it is open.
    val state by service.uiState.collectAsStateWithLifecycle()
    val queue = state.queue

    var trackLabels by remember { mutableStateOf<Map<Long, TrackWithNames>>(emptyMap()) }
    // This list is rebuilt on every recomposition, but the effect key compares lists by equality.
    // The lookup therefore reruns only when the local ids or their order change.
    val queueLocalIds = queue.filterIsInstance<QueueEntry.Local>().map { it.trackId }
    LaunchedEffect(queueLocalIds) {
        // A single batch lookup is indexed by id for the rows below. Any id that is not returned
        // falls back to showing "#id".
        trackLabels = libraryViewModel.getByIds(queueLocalIds).associateBy { it.id }
    }
    var remoteLabels by remember {
        mutableStateOf<Map<Pair<String, Long>, CachedRemoteTrackEntity>>(emptyMap())
    }
    // Remote labels are keyed by the peer and track id together, which is how getCachedTrack is
    // addressed.
    val queueRemoteKeys = queue.filterIsInstance<QueueEntry.Remote>().map { it.peerUuid to it.trackId }
    LaunchedEffect(queueRemoteKeys) {
        // The map is filled locally and assigned once at the end, so the rows see a single update.
        // Tracks that are not cached are left out.
        val map = mutableMapOf<Pair<String, Long>, CachedRemoteTrackEntity>()
        queueRemoteKeys.forEach { (peerUuid, trackId) ->
            remoteLibraryViewModel.getCachedTrack(peerUuid, trackId)?.let { map[peerUuid to trackId] = it }
        }
        remoteLabels = map
    }

    // Skipping the partially expanded state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (queue.isEmpty()) "Queue is empty" else "Queue — ${queue.size} tracks",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Close")
            }
        }

        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // No item key is given, so the index here is the queue position passed to jumpTo and
            // removeFromQueue.
            itemsIndexed(queue) { index, entry ->
                val title: String
                val subtitle: String
                // Local rows show the library title, or "#id" until labels load. Remote rows are
                // prefixed "Remote:" and show the cached artist, or the peer id when metadata is
                // missing.
                when (entry) {
                    is QueueEntry.Local -> {
                        val label = trackLabels[entry.trackId]
                        title = label?.title ?: "#${entry.trackId}"
                        subtitle = listOfNotNull(label?.artist, label?.album).joinToString(" — ")
                    }
                    is QueueEntry.Remote -> {
                        val label = remoteLabels[entry.peerUuid to entry.trackId]
                        title = label?.title ?: "#${entry.trackId}"
                        subtitle = "Remote: ${label?.artist ?: entry.peerUuid} — " +
                            listOfNotNull(label?.album).joinToString(" — ")
                    }
                }
                // highlighted marks the current position, and isPlaying also requires playback to
                // be running. Both callbacks act on this row's index.
                ListRow(
                    title = title,
                    subtitle = subtitle,
                    highlighted = index == state.currentPos,
                    isPlaying = index == state.currentPos && state.isPlaying,
                    dismissible = true,
                    reorderable = true,
                    onClick = { service.jumpTo(index) },
                    onDismiss = { service.removeFromQueue(index) },
                )
            }
        }
    }
}

// -------------------- EQ dialog --------------------

@Composable
private fun EqDialog(
    eqGains: List<Float>,
    onGainChange: (Int, Float) -> Unit,
    onPresetSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The preset icons are keyed by preset display name and built once per dialog composition,
    // then handed to EqDialogContent along with the callbacks.
    val presetIcons: Map<String, ImageVector> = remember {
        mapOf(
            "Flat" to Icons.Filled.LinearScale,
            "Rock" to Icons.Filled.Bolt,
            "Pop" to Icons.Filled.Star,
            "Jazz" to Icons.Filled.MusicNote,
            "Bass Boost" to Icons.Filled.Headphones,
        )
    }

    // Dismissing the dialog calls onDismiss, which clears showEq in the caller.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            EqDialogContent(
                onDismiss = onDismiss,
                eqGains = eqGains,
                onGainChange = onGainChange,
                onPresetSelected = onPresetSelected,
                presetIcons = presetIcons,
            )
        }
    }
}

// -------------------- Visualizer --------------------

/** Vertical bars, values 0.0–1.0, rounded rects, primary colour. */
@Composable
private fun VisualizerBars(bars: FloatArray, modifier: Modifier = Modifier) {
    // The colour is read outside the Canvas because its draw lambda is not composable and cannot
    // read MaterialTheme.
    val primaryColor = MaterialTheme.colorScheme.primary
    Canvas(modifier = modifier) {
        // This guard prevents a division by zero in barUnit.
        if (bars.isEmpty()) return@Canvas

        val barCount = bars.size
        val totalWidth = size.width
        val gapRatio = 0.2f
        // Each bar gets an equal slot, 20% of which (at least 1 px) is gap split evenly on both
        // sides. For example, a 320 px width with 32 bars gives a 10 px slot, a 2 px gap, an 8 px
        // bar and a 4 px radius, so bar 0 spans 1 to 9.
        val barUnit = totalWidth / barCount
        val gapSize = (barUnit * gapRatio).coerceAtLeast(1f)
        val barWidth = barUnit - gapSize
        val radius = barWidth / 2f
        // The minimum height keeps silent bands visible as small pills rather than disappearing.
        val minBarHeight = 3.dp.toPx()

        bars.forEachIndexed { index, value ->
            val clamped = value.coerceIn(0f, 1f)
            val barHeight = (clamped * size.height).coerceAtLeast(minBarHeight)
            // Bars grow upward from the bottom edge; for example, a height of 200 with a value of
            // 0.5 gives a bar height of 100 and a top of 100.
            val top = size.height - barHeight
            val left = index * barUnit + gapSize / 2f

            drawRoundRect(
                color = primaryColor,
                topLeft = Offset(left, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(radius, radius),
            )
        }
    }
}

// -------------------- Album art helpers --------------------

private val COVER_ART_NAMES = setOf(
    "cover.jpg", "folder.jpg", "album.jpg", "artwork.jpg", "front.jpg", "art.jpg",
    "cover.png", "folder.png", "album.png",
)

/**
 * The function tries the embedded picture first, then a known cover file in the same directory
 * under one of the watched trees, and returns null when neither works. It does blocking I/O, so it
 * must run off the main thread.
 */
internal fun loadAlbumArt(context: Context, uriString: String, treeUriStrings: List<String>): ImageBitmap? {
    val uri = Uri.parse(uriString)

    // 1. Embedded picture via MediaMetadataRetriever
    val mmr = MediaMetadataRetriever()
    // If setDataSource cannot open the URI or parse the file it throws. The exception is
    // swallowed, and the folder fallback is tried.
    try {
        mmr.setDataSource(context, uri)
        // This return leaves loadAlbumArt itself. If an embedded picture exists but fails to
        // decode, the function returns null without trying the folder.
        mmr.embeddedPicture?.let { bytes ->
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    } catch (_: Exception) {
        // MMR couldn't open or parse — try adjacent file fallback.
    } finally {
        // The retriever is released on every path, including the early return with embedded art.
        mmr.release()
    }

    // 2. Adjacent file art: resolve audio file's parent directory, look for cover images.
    val parentDocId = try {
        // A URI that is not a document URI makes getDocumentId throw, which ends the search. The
        // parent is the document id cut at its last '/', so an id like "vol:Music/A/song.mp3"
        // gives "vol:Music/A", and an id with no '/' or only a leading '/' gives up.
        val docId = DocumentsContract.getDocumentId(uri)
        val lastSegment = docId.lastIndexOf('/')
        if (lastSegment <= 0) return null
        docId.substring(0, lastSegment)
    } catch (_: Exception) {
        return null
    }

    for (treeUriStr in treeUriStrings) {
        try {
            val treeUri = Uri.parse(treeUriStr)
            val treeRootId = DocumentsContract.getTreeDocumentId(treeUri)
            // Only trees whose root document id is a string prefix of the parent id are queried.
            if (!parentDocId.startsWith(treeRootId)) continue

            // The parent's children are listed through the granted tree URI, and only their ids
            // and display names are requested.
            val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
            context.contentResolver.query(
                childUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                ),
                null, null, null,
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    // Names are lowercased with Locale.ROOT, so "Cover.JPG" matches the set. Rows
                    // with a null name or id are skipped.
                    val name = cursor.getString(nameCol)?.lowercase(Locale.ROOT) ?: continue
                    if (name !in COVER_ART_NAMES) continue
                    val docId = cursor.getString(idCol) ?: continue
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    // The first child that decodes is returned straight out of both use blocks,
                    // which closes the stream and the cursor. Candidates are tried in cursor
                    // order, not in the set's order.
                    context.contentResolver.openInputStream(docUri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)?.asImageBitmap()?.let { return it }
                    }
                }
            }
        } catch (_: Exception) {
            // Tree can't be read or listed — try the next one.
        }
    }

    // This is reached when no tree matched, the listing failed, or none of the folder's cover
    // files decoded.
    return null
}
