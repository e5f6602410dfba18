/*
 * Renders the music library screen: a tabbed browser over the view model's track, artist, album,
 * genre and year streams, with a text filter, drill-down into one category's tracks, and
 * long-press sheets for tracks and categories. LibraryScreen keeps all UI state in remembered
 * values. Choosing a category sets drillDown, which restarts an effect that collects that
 * category's tracks into drillDownTracks, and clearing drillDown returns to the tab. A long press
 * stores a pair that keeps a bottom sheet shown until its dismiss callback sets the pair back to
 * null. The watched-folders dialog reads folders from the view model and sends removals back to
 * it.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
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
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/**
 * Tab order matters: indexes 1..4 double as the drill-down type codes and as the branch keys in
 * the category-list and CategoryActionsSheet lookups, so reordering this list changes which flow
 * each tab loads.
 */
internal val TABS = listOf("All", "Artists", "Albums", "Genre", "Year")

/**
 * onPlayTrack receives the chosen track together with the list it was picked from, so the caller
 * can queue the surrounding tracks; onAddToQueue receives a whole list at once.
 */
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRemoteDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each stream is collected only while the lifecycle is at least STARTED, and every new
    // emission recomposes whichever view reads it.
    val tracks by viewModel.tracks.collectAsStateWithLifecycle()
    val artists by viewModel.artists.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val genres by viewModel.genres.collectAsStateWithLifecycle()
    val years by viewModel.years.collectAsStateWithLifecycle()

    // Cross-tab drill-down: type 1=Artist 2=Album 3=Genre 4=Year; null = category-list view.
    var selectedTab by remember { mutableStateOf(0) }
    var drillDown by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Filled only by the drill-down effect below, and emptied when drillDown is cleared.
    var drillDownTracks by remember { mutableStateOf<List<TrackWithNames>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }

    // One scroll state per tab so each tab restores its own position.
    val tabListStates = remember { List(TABS.size) { LazyListState() } }
    // The second element is the list the track was long-pressed in, either the filtered drill-down
    // list or the filtered All list, passed on to the sheet as play context.
    var longPressedTrack by remember { mutableStateOf<Pair<TrackWithNames, List<TrackWithNames>>?>(null) }
    // Long-pressed category-list entry: (tabIndex 1..4, category name). Drives the CategoryActionsSheet.
    var longPressedCategory by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Expansion of the overflow menu is hoisted here and handed to LibraryMenuActions with a
    // setter.
    var menuExpanded by remember { mutableStateOf(false) }
    // When true, the dialog is composed; its Close and Add buttons set this back to false.
    var showWatchedFolders by remember { mutableStateOf(false) }

    // Back inside a drill-down returns to the category list instead of leaving the screen.
    BackHandler(enabled = drillDown != null) { drillDown = null }

    // A list filter is per-tab: switching tab or drilling in resets the query,
    // so a filter typed for one tab can't silently hide another tab's items.
    LaunchedEffect(selectedTab, drillDown) { searchText = "" }

    // Re-subscribe when the drill-down entry changes: collect the selected entity's tracks,
    // or clear them when the drill-down is left.
    LaunchedEffect(drillDown) {
        // Copying to a local allows the null check and destructuring, because a delegated var
        // cannot be smart-cast.
        val selection = drillDown
        if (selection == null) {
            drillDownTracks = emptyList()
            return@LaunchedEffect
        }
        val (type, id) = selection
        // The type code picks which view-model query to run; an unknown code exits the effect
        // without collecting.
        val flow = when (type) {
            1 -> viewModel.tracksForArtist(id)
            2 -> viewModel.tracksForAlbum(id)
            3 -> viewModel.tracksForGenre(id)
            4 -> viewModel.tracksForYear(id)
            else -> return@LaunchedEffect
        }
        // collect suspends until the effect is cancelled, which happens when drillDown changes or
        // the screen leaves composition, so at most one category subscription is active at a time.
        flow.collect { drillDownTracks = it }
    }

    // The dialog and sheets are composed before the Scaffold but still appear above it, because
    // AlertDialog and ModalBottomSheet draw in their own window.
    if (showWatchedFolders) {
        WatchedFoldersDialog(viewModel, onAddFolder, { showWatchedFolders = false })
    }
    // Setting longPressedTrack back to null on dismiss removes the sheet from composition.
    longPressedTrack?.let { (track, context) ->
        TrackActionsSheet(track, context, onPlayTrack, onAddToQueue, { longPressedTrack = null })
    }
    // Play all starts from the category's first track with the full category as context; an empty
    // list gives no firstOrNull, so nothing plays.
    longPressedCategory?.let { (tab, name) ->
        CategoryActionsSheet(
            tabIndex = tab,
            name = name,
            model = viewModel,
            onPlayAll = { categoryTracks -> categoryTracks.firstOrNull()?.let { onPlayTrack(it, categoryTracks) } },
            onAddAll = onAddToQueue,
            onDismiss = { longPressedCategory = null },
        )
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            if (drillDown != null) {
                // The drill-down bar has no tabs, so the only ways out are this back icon and the
                // system back button.
                TopAppBar(
                    title = { DrillDownTitle(drillDown) },
                    navigationIcon = { DrillDownBackIcon { drillDown = null } },
                )
            } else {
                Column {
                    // Tab mode stacks the titled app bar and the tab row in a single top-bar slot.
                    TopAppBar(
                        title = { Text("Music Library") },
                        actions = {
                            LibraryMenuActions(
                                model = viewModel,
                                menuExpanded = menuExpanded,
                                onExpandedChange = { menuExpanded = it },
                                onAddFiles = onAddFiles,
                                onAddFolder = onAddFolder,
                                onRemoteDevices = onRemoteDevices,
                                onManageWatchedFolders = { showWatchedFolders = true },
                            )
                        },
                    )
                    // Tapping a tab also resets the search text, through the effect keyed on
                    // selectedTab.
                    ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 0.dp) {
                        TABS.forEachIndexed { index, label ->
                            Tab(
                                selected = selectedTab == index,
                                onClick = {
                                    selectedTab = index
                                    drillDown = null // a tab switch leaves any drill-down
                                },
                                text = { Text(label) },
                            )
                        }
                    }
                }
            }
        },
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // One field serves every view; its text is cleared whenever the tab or drill-down
            // changes, so a query applies only to the list it was typed in.
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                placeholder = { SearchLabel(drillDown, selectedTab) },
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (searchText.isNotEmpty()) {
                        IconButton(onClick = { searchText = "" }) { Icon(Icons.Default.Clear, "Clear") }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
            )

            // The when order matters: an active drill-down is checked first, so it replaces
            // whichever tab was selected.
            searchText.let { q ->
                when {
                    // Drill-down into a category: scope-to-this-list, searching within the category's tracks.
                    drillDown != null -> {
                        // Matching ignores case, and a null artist or album counts as no match;
                        // for example, "love" matches a track whose album is "Lovesongs" even if
                        // its title does not contain it.
                        val filtered = if (q.isBlank()) drillDownTracks else drillDownTracks.filter { t ->
                            t.title.contains(q, true) || (t.artist?.contains(q, true) == true) || (t.album?.contains(q, true) == true)
                        }
                        // "No tracks." means the category itself is empty; "No results." means
                        // only the filter removed everything.
                        if (filtered.isEmpty()) Text(
                            if (drillDownTracks.isEmpty()) "No tracks." else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                        else LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Tracks are keyed by id, and the filtered list is passed on, so
                            // playing from a search queues only the visible matches.
                            items(filtered, key = { it.id }) { track ->
                                TrackListItem(track, filtered, onPlayTrack, viewModel) { longPressedTrack = it }
                            }
                        }
                    }
                    // All tab: track list.
                    selectedTab == 0 -> {
                        // Uses the same title/artist/album match as the drill-down list.
                        val filtered = if (q.isBlank()) tracks else tracks.filter { t ->
                            t.title.contains(q, true) || (t.artist?.contains(q, true) == true) || (t.album?.contains(q, true) == true)
                        }
                        // The All tab uses its own remembered scroll state, so its position
                        // survives tab switches.
                        if (filtered.isEmpty()) Text(
                            when { tracks.isEmpty() -> "No tracks yet — use the ⋮ menu to add files or a folder to scan."; else -> "No results." },
                            modifier = Modifier.padding(16.dp),
                        )
                        else LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = tabListStates[0],
                        ) {
                            items(filtered, key = { it.id }) { track ->
                                TrackListItem(track, filtered, onPlayTrack, viewModel) { longPressedTrack = it }
                            }
                        }
                    }
                    // Categories: Artists / Albums / Genre / Year category list (filterable).
                    else -> {
                        // Index 4 falls through to the else branch and shows years.
                        val list = when (selectedTab) {
                            1 -> artists
                            2 -> albums
                            3 -> genres
                            else -> years
                        }
                        // Category entries are plain strings, so the filter only matches the name,
                        // ignoring case.
                        val filtered = if (q.isBlank()) list else list.filter { it.contains(q, true) }
                        if (filtered.isEmpty()) Text(
                            if (list.isEmpty()) "No tracks yet — use the ⋮ menu to add files or a folder to scan." else "No results.",
                            modifier = Modifier.padding(16.dp),
                        )
                        else LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = tabListStates[selectedTab],
                        ) {
                            // The name is also the item key, so names in one list must be
                            // distinct; a tap opens the drill-down and a long press opens the
                            // category sheet, each with a (tab, name) pair.
                            items(filtered, key = { it }) { name ->
                                CategoryListItem(name, selectedTab, { drillDown = it }, { longPressedCategory = it })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Long-press actions for an Artists / Albums / Genre / Year category — "Play all" and
 * "Add all to queue" of every track in that category.
 */
@Composable
private fun CategoryActionsSheet(
    tabIndex: Int,
    name: String,
    model: LibraryViewModel,
    onPlayAll: (List<TrackWithNames>) -> Unit,
    onAddAll: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    // null shows the spinner; an empty list is a finished load with no tracks, which disables both
    // actions.
    var tracks by remember { mutableStateOf<List<TrackWithNames>?>(null) } // null = still loading
    // Keyed on tab and name, so a different category cancels the old collection and starts a new
    // one; the tracks value is not reset, though.
    LaunchedEffect(tabIndex, name) {
        val flow = when (tabIndex) {
            1 -> model.tracksForArtist(name)
            2 -> model.tracksForAlbum(name)
            3 -> model.tracksForGenre(name)
            4 -> model.tracksForYear(name)
            else -> return@LaunchedEffect
        }
        // Later emissions replace the list while the sheet stays open, so the count stays current.
        flow.collect { tracks = it }
    }

    // skipPartiallyExpanded opens the sheet straight to full height rather than a half-open state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        ListItem(headlineContent = { Text(name) })
        HorizontalDivider()
        val trackList = tracks
        if (trackList == null) {
            Box(modifier = Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Pluralises by count: 1 gives "1 track", while 0 or 12 give "0 tracks" and "12
            // tracks".
            val count = "${trackList.size} track${if (trackList.size == 1) "" else "s"}"
            ListItem(
                leadingContent = { Icon(Icons.Default.PlayArrow, null) },
                headlineContent = { Text("Play all") },
                supportingContent = { Text(count) },
                modifier = Modifier.clickable(enabled = trackList.isNotEmpty()) {
                    // The action runs before dismissal; dismissal clears the caller's long-press
                    // state, which removes this sheet and cancels its collection.
                    onPlayAll(trackList); onDismiss()
                },
            )
            ListItem(
                leadingContent = { Icon(Icons.Default.Add, null) },
                headlineContent = { Text("Add all to queue") },
                supportingContent = { Text(count) },
                modifier = Modifier.clickable(enabled = trackList.isNotEmpty()) {
                    // Same order as Play all: the whole list is queued, then the sheet closes.
                    onAddAll(trackList); onDismiss()
                },
            )
        }
    }
}

/**
 * Lists the view model's watched folders with a remove button for each, and offers a way to add
 * another.
 */
@Composable
private fun WatchedFoldersDialog(viewModel: LibraryViewModel, onAddFolder: () -> Unit, onDismiss: () -> Unit) {
    // Collected only while this dialog is composed, so a removal updates the list in place.
    val folders by viewModel.watchedFolders.collectAsStateWithLifecycle()
    // The confirm button calls onDismiss before onAddFolder, so this dialog is closed by the time
    // the folder picker is triggered.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Watched folders") },
        text = {
            Column {
                // The empty message is shown alone, since forEach over an empty list adds no rows.
                if (folders.isEmpty()) Text("No folders yet.")
                // Each row's removal lambda captures its own folder entity to pass to
                // removeWatchedFolder.
                folders.forEach { folder ->
                    WatchedFolderRow(folder, { viewModel.removeWatchedFolder(folder) })
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onAddFolder() }) { Text("Add folder…") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

@Composable
private fun WatchedFolderRow(folder: WatchedFolderEntity, onRemove: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the name take all spare width, keeping the delete button at the row's
        // end.
        Text(folder.displayName, modifier = Modifier.weight(1f))
        IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, "Remove") }
    }
}
