/*
 * Supplies the per-index item content of a lazy list of TrackWithNames, drawing each as a TrackRow
 * with tap, favourite and long-press handlers.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

// Item content of the lazy track list: one TrackRow per track.
class AllTracksItem(
    private val items: List<TrackWithNames>,
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val filtered: List<TrackWithNames>,
    private val viewModel: LibraryViewModel,
    private val longPressedTrack: MutableState<Pair<TrackWithNames, List<TrackWithNames>>?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // Handlers are callable objects remembered per key set, so TrackRow gets the same
        // instances across recompositions until a key changes; tap is built with filtered as the
        // list to play from.
        val onTap = remember(onPlayTrack, track, filtered) {
            PlayAllTabTrack(onPlayTrack, track, filtered)
        }
        val onFavourite = remember(viewModel, track) {
            ToggleAllTabTrackFavourite(viewModel, track)
        }
        // longPressedTrack is fixed for this item object, so only track and filtered key it.
        val onLongPress = remember(track, filtered) {
            LongPressAllTabTrack(track, filtered, longPressedTrack)
        }
        TrackRow(track, onTap, onFavourite, onLongPress)
    }
}
