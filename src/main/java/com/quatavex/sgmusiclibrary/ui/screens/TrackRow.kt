/*
 * Builds the list rows for tracks and queue entries. Local and remote tracks both feed one private
 * SongRow layout, so both kinds look and respond alike: title, optional subtitle, duration, heart,
 * tap and long-press. TrackListItem wraps the local row with play and heart handlers remembered
 * per track and list. ListRow is a separate, simpler row for the queue, with highlight, playing
 * speaker and remove button. formatDuration renders the time shown beside songs.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.playback.PlaybackUiState
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/** What a queue row reads of the playback state. */
typealias QueueBottomSheetState = PlaybackUiState

/** "m:ss", or "h:mm:ss" from an hour on. */
fun formatDuration(ms: Long): String {
    // Negative input clamps to zero, and integer division drops the sub-second part; for example,
    // 3_725_999 ms becomes 3725 s.
    val totalSeconds = ms.coerceAtLeast(0) / 1000
    val hours = totalSeconds / 3600
    // Minutes are counted within the hour: 3725 s leaves 125 s after the hour, giving 2 minutes.
    // Without % 3600 it would show 62.
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    // Minutes are zero-padded only when hours appear: 125_000 ms gives "2:05", and 3_725_000 ms
    // gives "1:02:05".
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

/** A track: title, "artist — album", duration and a favourite heart; tap and long-press act on it. */
@Composable
fun TrackRow(
    track: TrackWithNames,
    onClick: () -> Unit,
    onFavouriteToggle: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null artist or album is dropped before joining, so the subtitle is both parts with a dash,
    // one part alone, or empty.
    SongRow(
        title = track.title,
        subtitle = listOfNotNull(track.artist, track.album).joinToString(" — "),
        durationMs = track.durationMs,
        isFavourite = track.isFavourite,
        onClick = onClick,
        onFavouriteToggle = onFavouriteToggle,
        onLongPress = onLongPress,
        modifier = modifier,
    )
}

/** A remote track, laid out as [TrackRow]; [isFavourite] is the peer's flag. */
@Composable
fun RemoteTrackRow(
    track: RemoteTrack,
    isFavourite: Boolean,
    onClick: () -> Unit,
    onFavouriteToggle: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // RemoteTrack.duration is passed as durationMs, so it is read as milliseconds.
    SongRow(
        title = track.title,
        subtitle = listOfNotNull(track.artist, track.album).joinToString(" — "),
        durationMs = track.duration,
        isFavourite = isFavourite,
        onClick = onClick,
        onFavouriteToggle = onFavouriteToggle,
        onLongPress = onLongPress,
        modifier = modifier,
    )
}

/** A library list entry: tap plays [list] from [track], the heart toggles the favourite. */
@Composable
fun TrackListItem(
    track: TrackWithNames,
    list: List<TrackWithNames>,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    viewModel: LibraryViewModel,
    onLongPress: (Pair<TrackWithNames, List<TrackWithNames>>) -> Unit,
) {
    // Rebuilt only when the callback, track or list changes, so the same handler object survives
    // recompositions.
    val onPlay = remember(onPlayTrack, track, list) {
        PlayTrackFromList(onPlayTrack, track, list)
    }
    val onFavourite = remember(viewModel, track) {
        ToggleTrackFavourite(viewModel, track)
    }
    // The long-press lambda is made anew on each recomposition and reports the track paired with
    // its list.
    TrackRow(track, onPlay, onFavourite, { onLongPress(track to list) })
}

/**
 * Shared layout: a tappable, long-pressable row with a text column taking the free width, then the
 * duration when positive and the heart button.
 */
@Composable
private fun SongRow(
    title: String,
    subtitle: String,
    durationMs: Long,
    isFavourite: Boolean,
    onClick: () -> Unit,
    onFavouriteToggle: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier,
) {
    // Tap and long-press both belong to the whole row, while the heart's IconButton has its own
    // click.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .padding(start = 16.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width the duration and heart leave, so long
        // titles ellipsize instead of pushing them out.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle, meaning neither artist nor album, leaves a one-line title with no
            // blank second line.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A duration of zero or less shows no time text at all.
        if (durationMs > 0) Text(formatDuration(durationMs), style = MaterialTheme.typography.bodySmall)
        IconButton(onClick = onFavouriteToggle) {
            // The description names the action the tap performs, e.g. "Unfavourite Alpha Song"
            // when the track is already a favourite.
            Icon(
                if (isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFavourite) "Unfavourite $title" else "Favourite $title",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** A queue entry: highlighted when current, with a speaker while it plays and a remove button. */
@Composable
fun ListRow(
    title: String,
    subtitle: String,
    highlighted: Boolean,
    isPlaying: Boolean,
    dismissible: Boolean,
    reorderable: Boolean,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The current entry gets a primary tint at 15% alpha; other rows get the plain surface colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                else MaterialTheme.colorScheme.surface,
            )
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The speaker depends only on isPlaying, not on highlighted.
        if (isPlaying) Icon(Icons.Filled.VolumeUp, contentDescription = "Playing", modifier = Modifier.padding(end = 8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle.isNotEmpty()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only dismissible rows show the remove button; its "Remove <title>" description is the
        // label the UI tests tap.
        if (dismissible) {
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Clear, contentDescription = "Remove $title") }
        }
    }
}
