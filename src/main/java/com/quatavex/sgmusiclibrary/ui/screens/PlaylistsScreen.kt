/*
 * Shows one of three views, chosen by two local flags: an open playlist's tracks, the create form,
 * or the list of playlists. Setting openPlaylist or creating switches the view, and each sub-view
 * gets a callback that clears its flag to return to the list. Playlists arrive from the view model
 * as lifecycle-aware state, and deletes and creates go back through view model calls, so the list
 * changes when its flow emits.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/** The playlists: listed, opened (tracks in their stored order), played, created and deleted. */
@Composable
fun PlaylistsScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val playlists by viewModel.playlists.collectAsStateWithLifecycle()
    var openPlaylist by remember { mutableStateOf<PlaylistEntity?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Copied into a local val so the null check can smart-cast; a delegated property cannot be
    // smart-cast.
    val open = openPlaylist
    // An open playlist takes priority over the create form, and the return skips the list Scaffold
    // entirely.
    if (open != null) {
        PlaylistTracks(open, viewModel, onPlayTrack, onAddToQueue, { openPlaylist = null }, modifier)
        return
    }
    if (creating) {
        CreatePlaylist(viewModel, modifier) { creating = false }
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Playlists") }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, "New playlist") }
        },
    ) { padding ->
        if (playlists.isEmpty()) {
            Text("No playlists yet — tap + to create one.", modifier = Modifier.padding(padding).padding(16.dp))
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keyed by playlist id, so rows keep their identity when entries are added or
                // deleted.
                items(playlists, key = { it.id }) { playlist ->
                    ListItem(
                        headlineContent = { Text(playlist.name) },
                        trailingContent = {
                            IconButton(onClick = { viewModel.deletePlaylist(playlist.id) }) {
                                Icon(Icons.Filled.Delete, "Delete ${playlist.name}")
                            }
                        },
                        modifier = Modifier.clickable { openPlaylist = playlist },
                    )
                }
            }
        }
    }
}

@Composable
private fun PlaylistTracks(
    playlist: PlaylistEntity,
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // The flow is remembered per playlist id, so recomposition does not start a new query each
    // time, while opening another playlist does.
    val flow = remember(playlist.id) { viewModel.tracksForPlaylist(playlist.id) }
    // Starts as an empty list until the first emission, so at first the rows and Play all see no
    // tracks.
    val tracks = flow.collectAsStateWithLifecycle(emptyList())
    val longPressedTrack = remember { mutableStateOf<TrackWithNames?>(null) }
    // While a track is long-pressed, the actions sheet sits over the list with the current tracks
    // as context; dismissing it clears the state and closes it.
    longPressedTrack.value?.let { track ->
        TrackActionsSheet(track, tracks.value, onPlayTrack, onAddToQueue) { longPressedTrack.value = null }
    }
    // Play all starts from the first track with the whole playlist as context; with no tracks it
    // does nothing.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(playlist.name) },
                navigationIcon = { DrillDownBackIcon(onBack) },
                actions = {
                    IconButton(onClick = { tracks.value.firstOrNull()?.let { onPlayTrack(it, tracks.value) } }) {
                        Icon(Icons.Filled.PlayArrow, "Play all")
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Items are addressed by index with no key, so rows are matched by position when
            // tracks change; each item builds a new PlaylistTrackItem over the current snapshot.
            items(tracks.value.size) { index ->
                PlaylistTrackItem(
                    tracks.value, onPlayTrack, tracks, viewModel, longPressedTrack,
                ).invoke(this, index)
            }
        }
    }
}

/** A name and the library's tracks to put in the new playlist, in the order they are ticked. */
@Composable
private fun CreatePlaylist(viewModel: LibraryViewModel, modifier: Modifier, onDone: () -> Unit) {
    val tracks by viewModel.tracks.collectAsStateWithLifecycle()
    var name by remember { mutableStateOf("") }
    // Ids of the ticked tracks in tick order; e.g. ticking 5, then 2, then 5 again leaves [2].
    var picked by remember { mutableStateOf(listOf<Long>()) }
    // Create is enabled only for a non-blank name; the name is trimmed and sent with the picked
    // ids, then onDone closes the form.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("New playlist") },
                navigationIcon = { DrillDownBackIcon(onDone) },
                actions = {
                    TextButton(enabled = name.isNotBlank(), onClick = { viewModel.createPlaylist(name.trim(), picked); onDone() }) {
                        Text("Create")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
            LazyColumn {
                items(tracks, key = { it.id }) { track ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Tapping the row toggles the id: it is removed if present and
                            // appended at the end if not, so the order follows the ticks.
                            picked = if (track.id in picked) picked - track.id else picked + track.id
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange makes the checkbox display-only; the row's click
                        // does the toggling.
                        Checkbox(checked = track.id in picked, onCheckedChange = null)
                        Text(track.title)
                    }
                }
            }
        }
    }
}
