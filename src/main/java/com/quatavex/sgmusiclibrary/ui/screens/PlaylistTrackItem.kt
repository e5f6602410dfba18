/*
 * Lazy-list item content for a playlist. It takes the track at the index and builds its play,
 * favourite and long-press actions, each remembered per track so the same instances survive
 * recomposition, then draws them in a TrackRow.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

// Item content of the playlist track list: one TrackRow per track.
class PlaylistTrackItem(
    private val items: List<TrackWithNames>,
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val tracks: State<List<TrackWithNames>>,
    private val viewModel: LibraryViewModel,
    private val longPressedTrack: MutableState<TrackWithNames?>
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
            // The index must be below items.size; the caller sizes the list from the same snapshot
            // it passes in.
            val item = items[index]
            val playAction = remember(onPlayTrack, item, tracks) {
                PlayPlaylistTrack(onPlayTrack, item, tracks)
            }
            val favouriteAction = remember(viewModel, item) {
                TogglePlaylistTrackFavourite(viewModel, item)
            }
            // Keyed only on the item, so passing a different longPressedTrack state would not
            // rebuild this action.
            val longPressAction = remember(item) {
                LongPressPlaylistTrack(item, longPressedTrack)
            }
            TrackRow(item, playAction, favouriteAction, longPressAction)
        }
    }
