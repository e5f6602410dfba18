/*
 * Shows the selected desktop's library: tab 0 lists tracks, and tabs 1, 2 and 3 list artists,
 * albums and genres, with any other tab listing years. drillDown holds the tab index and name of
 * an opened category, and while it is set an effect collects that category's tracks into
 * drillDownTracks. The search query lives in the view model and is cleared whenever the tab or
 * drill-down changes. Setting longPressedTrack to a track and its list opens a sheet that plays or
 * queues it on the selected peer.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

/**
 * The connected desktop's library, laid out as [LibraryScreen]: tabs, drill-down, per-tab search,
 * a favourite heart from the desktop, and a long-press sheet to play or queue a track.
 */
@Composable
fun RemoteLibraryScreen(
    viewModel: RemoteLibraryViewModel,
    onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    onAddToQueue: (List<RemoteTrack>, String) -> Unit,
    onManageDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept as State rather than delegated, so item classes can read the current value when
    // clicked.
    val selectedPeerUuid = viewModel.selectedPeerUuid.collectAsStateWithLifecycle()
    val favouriteIds = viewModel.favouriteIds.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val allTracks by viewModel.tracks.collectAsStateWithLifecycle()
    val filteredTracks by viewModel.filteredTracks.collectAsStateWithLifecycle()
    val artists by viewModel.artists.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val genres by viewModel.genres.collectAsStateWithLifecycle()
    val years by viewModel.years.collectAsStateWithLifecycle()
    val searchText by viewModel.searchQuery.collectAsStateWithLifecycle()

    val selectedTab = remember { mutableStateOf(0) }
    val drillDown = remember { mutableStateOf<Pair<Int, String>?>(null) }
    var drillDownTracks by remember { mutableStateOf<List<RemoteTrack>>(emptyList()) }
    val longPressedTrack = remember { mutableStateOf<Pair<RemoteTrack, List<RemoteTrack>>?>(null) }

    // System back only leaves a drill-down; at the top level it is not intercepted.
    BackHandler(enabled = drillDown.value != null) { drillDown.value = null }
    // Runs on first composition and on each tab or drill-down change, so every view starts
    // unfiltered.
    LaunchedEffect(selectedTab.value, drillDown.value) { viewModel.searchQuery.value = "" }
    // Restarted on each drill-down change, which cancels the previous collection; a null value
    // returns at once, so nothing is collected at the top level.
    LaunchedEffect(drillDown.value) {
        val (type, name) = drillDown.value ?: return@LaunchedEffect
        // The type is the tab index from the drill-down; e.g. (2, name) collects that album's
        // tracks, and any type but 1, 2 or 3 is treated as a year.
        val flow = when (type) {
            1 -> viewModel.tracksForArtist(name)
            2 -> viewModel.tracksForAlbum(name)
            3 -> viewModel.tracksForGenre(name)
            else -> viewModel.tracksForYear(name)
        }
        // collect suspends until the effect is cancelled and updates drillDownTracks on every
        // emission.
        flow.collect { drillDownTracks = it }
    }

    // The sheet plays within the list the track came from; with no selected peer, both actions do
    // nothing.
    longPressedTrack.value?.let { (track, list) ->
        RemoteTrackActionsSheet(
            track = track,
            onPlayNow = { selectedPeerUuid.value?.let { onPlayTrack(track, it, list) } },
            onAddToQueue = { selectedPeerUuid.value?.let { onAddToQueue(listOf(track), it) } },
            onDismiss = { longPressedTrack.value = null },
        )
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                // In a drill-down the title names the category and a back icon clears it; the
                // devices action is always shown.
                TopAppBar(
                    title = { if (drillDown.value != null) DrillDownTitle(drillDown.value) else Text("Remote Library") },
                    navigationIcon = { if (drillDown.value != null) DrillDownBackIcon { drillDown.value = null } },
                    actions = { IconButton(onClick = onManageDevices) { Icon(Icons.Filled.Devices, "Remote devices") } },
                )
                // Tabs are hidden during a drill-down, and picking a tab also clears any
                // drill-down.
                if (drillDown.value == null) {
                    ScrollableTabRow(selectedTabIndex = selectedTab.value, edgePadding = 0.dp) {
                        TABS.forEachIndexed { index, label ->
                            Tab(
                                selected = selectedTab.value == index,
                                onClick = { selectedTab.value = index; drillDown.value = null },
                                text = { Text(label) },
                            )
                        }
                    }
                }
            }
        },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            OutlinedTextField(
                value = searchText,
                onValueChange = { viewModel.searchQuery.value = it },
                placeholder = { SearchLabel(drillDown.value, selectedTab.value) },
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (searchText.isNotEmpty()) {
                        IconButton(onClick = { viewModel.searchQuery.value = "" }) { Icon(Icons.Default.Clear, "Clear") }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )
            val q = searchText
            // Checked in order: with no peer selected nothing else shows, and the spinner shows
            // only while no tracks are loaded yet, so a reload keeps showing the tracks already
            // present.
            when {
                selectedPeerUuid.value == null -> Text(
                    "No desktop paired — tap the devices icon to pair one.",
                    modifier = Modifier.padding(16.dp),
                )
                allTracks.isEmpty() && isLoading -> Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator()
                    Text("Loading library…", modifier = Modifier.padding(start = 16.dp))
                }
                // The tracks tab uses the list the view model already filtered, while drill-down
                // tracks are filtered here.
                drillDown.value != null || selectedTab.value == 0 -> {
                    // Case-insensitive match on title, artist or album; a null artist or album
                    // never matches, e.g. "beat" still matches a title "Beats" with no artist.
                    val shown = if (drillDown.value == null) filteredTracks else drillDownTracks.filter { t ->
                        q.isBlank() || t.title.contains(q, true) || (t.artist?.contains(q, true) == true) ||
                            (t.album?.contains(q, true) == true)
                    }
                    if (shown.isEmpty()) {
                        // "No tracks." only when the whole library is empty; an empty drill-down
                        // in a non-empty library reads "No results."
                        Text(if (allTracks.isEmpty()) "No tracks." else "No results.", modifier = Modifier.padding(16.dp))
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Keyed by track id, so ids must be unique in the shown list; shown is
                            // passed twice, as the rows and as the play context.
                            items(shown.size, key = { shown[it].id }) { index ->
                                RemoteTrackItem(
                                    shown, onPlayTrack, selectedPeerUuid, shown, viewModel, favouriteIds, longPressedTrack,
                                ).invoke(this, index)
                            }
                        }
                    }
                }
                else -> {
                    val list = when (selectedTab.value) {
                        1 -> artists
                        2 -> albums
                        3 -> genres
                        else -> years
                    }
                    // Case-insensitive substring match on the category name.
                    val shown = if (q.isBlank()) list else list.filter { it.contains(q, true) }
                    if (shown.isEmpty()) {
                        // Here "No tracks." is judged from this tab's category list, not from the
                        // whole library.
                        Text(if (list.isEmpty()) "No tracks." else "No results.", modifier = Modifier.padding(16.dp))
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Names are their own keys, so they must be unique within the list.
                            items(shown.size, key = { shown[it] }) { index ->
                                val name = shown[index]
                                // A tap writes the tab index and name into drillDown, which the
                                // drill-down effect then loads; each click builds a new action
                                // object.
                                CategoryListItem(
                                    name,
                                    selectedTab.value,
                                    { OpenRemoteCategory(name, selectedTab, drillDown).invoke() },
                                    { LongPressRemoteCategory(name, selectedTab, drillDown).invoke() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The sheet opens fully expanded, and each action runs its callback and then onDismiss, so either
 * choice closes it.
 */
@Composable
private fun RemoteTrackActionsSheet(
    track: RemoteTrack,
    onPlayNow: () -> Unit,
    onAddToQueue: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The subtitle joins whichever of artist and album are present and is empty when both are
        // null.
        ListItem(
            headlineContent = { Text(track.title) },
            supportingContent = { Text(listOfNotNull(track.artist, track.album).joinToString(" — ")) },
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("Play now") },
            leadingContent = { Icon(Icons.Filled.PlayArrow, null) },
            modifier = Modifier.clickable { onPlayNow(); onDismiss() },
        )
        ListItem(
            headlineContent = { Text("Add to queue") },
            leadingContent = { Icon(Icons.Filled.Add, null) },
            modifier = Modifier.clickable { onAddToQueue(); onDismiss() },
        )
    }
}
