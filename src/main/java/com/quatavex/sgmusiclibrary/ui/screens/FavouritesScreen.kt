/*
 * Lists the view model's favourite tracks under a top bar, or shows a hint when there are none.
 * Tapping a row plays it with the whole favourites list passed along, the heart flips its flag
 * through the view model, and a long press opens an action sheet. The long-pressed track is
 * remembered local state: a non-null value shows the sheet, and the sheet's dismiss callback sets
 * it back to null.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavouritesScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected with lifecycle awareness, so updates are gathered only while the screen's
    // lifecycle is at least started.
    val favourites by viewModel.favourites.collectAsStateWithLifecycle()
    var longPressedTrack by remember { mutableStateOf<TrackWithNames?>(null) }
    longPressedTrack?.let { track ->
        TrackActionsSheet(track, favourites, onPlayTrack, onAddToQueue) { longPressedTrack = null }
    }

    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Favourites") }) },
    ) { padding ->
        if (favourites.isEmpty()) {
            Text(
                "No favourites yet — tap the heart on any track.",
                modifier = Modifier.padding(padding).padding(16.dp),
            )
        } else {
            // The Scaffold padding keeps the list clear of the top bar.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keying by track id lets rows keep their state when a favourite is added or
                // removed.
                items(favourites, key = { it.id }) { track ->
                    TrackRow(
                        track,
                        onClick = { onPlayTrack(track, favourites) },
                        onFavouriteToggle = {
                            viewModel.toggleFavourite(track.id, !track.isFavourite)
                        },
                        onLongPress = { longPressedTrack = track },
                    )
                }
            }
        }
    }
}
