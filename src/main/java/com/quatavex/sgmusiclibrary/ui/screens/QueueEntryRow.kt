package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.queue.QueueEntry

/**
 * Row content for one queue entry.
 *
 * Each row shows `"Artist — Title"` (or `"…"` if not yet loaded) and a remove button.
 * The currently-playing entry is highlighted.
 *
 * @param items snapshot of the current queue entries
 * @param service the playback service used to dispatch queue actions
 * @param state state holder for the current queue snapshot
 * @param labels observable map of local track IDs to their metadata
 * @param remoteLabels observable map of remote track keys to their metadata
 */
class QueueEntryRow(
    private val items: List<QueueEntry>,
    private val service: PlaybackService,
    private val state: State<QueueBottomSheetState>,
    private val labels: MutableState<Map<Long, TrackWithNames>>,
    private val remoteLabels: MutableState<Map<Pair<String, Long>, CachedRemoteTrackEntity>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Emits a single queue row for the entry at [index].
     *
     * Resolves a human-readable title from [labels] (local) or [remoteLabels]
     * (remote) and highlights the row if it is the entry currently being played.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // Highlighting is by position, so a track queued twice is highlighted only at currentPos.
        val isCurrent = (index == state.value.currentPos)

        // Shows "…" until metadata for the entry is present, and "Unknown" when the artist is
        // null.
        val label = when (entry) {
            is QueueEntry.Local -> {
                val tr = labels.value[entry.trackId]
                if (tr != null) "${tr.artist ?: "Unknown"} — ${tr.title}" else "…"
            }
            is QueueEntry.Remote -> {
                // Remote metadata is looked up by peer and track id together.
                val ct = remoteLabels.value[Pair(entry.peerUuid, entry.trackId)]
                if (ct != null) "${ct.artist ?: "Unknown"} — ${ct.title}" else "…"
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isCurrent) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                    else MaterialTheme.colorScheme.background
                )
                .clickable(onClick = remember(service, index) {
                    // Remembered per service and index, so the click action keeps its identity
                    // across recompositions and is rebuilt when the row's index changes.
                    JumpToQueueEntry(service, index)
                })
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Removal is by position too, using the row's current index.
            IconButton(onClick = remember(service, index) {
                RemoveQueueEntry(service, index)
            }) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Rounded.Clear,
                    contentDescription = "Remove",
                )
            }
        }
    }
}
