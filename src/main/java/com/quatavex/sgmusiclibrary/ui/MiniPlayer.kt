/*
 * Renders a compact bar for the playback service's current queue entry and its play state. It
 * collects the service's uiState and takes the entry at currentPos. It finds the title and artist
 * from a flow of the library track for a local entry, or from a one-shot cached lookup for a
 * remote one. The buttons call straight into the service, and the uiState that follows drives the
 * next recomposition.
 */
package com.quatavex.sgmusiclibrary.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import kotlinx.coroutines.flow.flowOf

/** The current track's title and artist with play/pause and next; a tap opens Now Playing. */
@Composable
fun MiniPlayerBar(
    service: PlaybackService?,
    libraryViewModel: LibraryViewModel,
    remoteLibraryViewModel: RemoteLibraryViewModel,
    onClick: () -> Unit,
) {
    // Composes nothing while service is null.
    val svc = service ?: return
    val state by svc.uiState.collectAsStateWithLifecycle()
    // getOrNull hides the bar when currentPos lies outside the queue, e.g. an empty queue or a
    // position of -1.
    val entry = state.queue.getOrNull(state.currentPos) ?: return
    // Remembered per entry, so a new flow is made and collection restarts only when the entry
    // changes; a remote entry gets flowOf(null), which keeps local null.
    val localFlow = remember(entry) { (entry as? QueueEntry.Local)?.let { libraryViewModel.observeTrack(it.trackId) } ?: flowOf(null) }
    val local by localFlow.collectAsStateWithLifecycle(initialValue = null)
    var remote by remember { mutableStateOf<CachedRemoteTrackEntity?>(null) }
    // Reruns on each entry change and overwrites remote; a local entry sets it back to null.
    LaunchedEffect(entry) {
        remote = (entry as? QueueEntry.Remote)?.let { remoteLibraryViewModel.getCachedTrack(it.peerUuid, it.trackId) }
    }
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width the two buttons leave, so long text
            // ellipsizes instead of pushing them off.
            Column(modifier = Modifier.weight(1f)) {
                // Local metadata wins over remote, and until either has loaded the title shows
                // "…"; e.g. a remote entry reads "…" until getCachedTrack returns.
                Text(local?.title ?: remote?.title ?: "…", maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    local?.artist ?: remote?.artist ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = { svc.togglePlayPause() }) {
                Icon(
                    if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (state.isPlaying) "Pause" else "Play",
                )
            }
            IconButton(onClick = { svc.next() }) {
                ComposableSingletons.MiniPlayerBarKt.nextIcon(currentComposer, 0)
            }
        }
    }
}
