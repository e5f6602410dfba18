/*
 * Per-index item content for a lazy list of TrackWithNames in a drilled-down view; each index
 * becomes a TrackRow wired to play, favourite and long-press handlers.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

// Item content for the library track list: one TrackRow per track.
class DrillDownTrackItem(
    private val items: List<TrackWithNames>,
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val filtered: List<TrackWithNames>,
    private val viewModel: LibraryViewModel,
    private val longPressedTrack: MutableState<Pair<TrackWithNames, List<TrackWithNames>>?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val track: TrackWithNames = items[index]
        // PlayTrackFromList is built from onPlayTrack, the track and filtered, and remembered on
        // exactly those three, so the row keeps one instance until one of them changes.
        val onPlay = remember(onPlayTrack, track, filtered) {
            PlayTrackFromList(onPlayTrack, track, filtered)
        }
        val onFavourite = remember(viewModel, track) {
            ToggleTrackFavourite(viewModel, track)
        }
        // LongPressTrack writes track to filtered into longPressedTrack; that holder belongs to
        // this item object, so it isn't a key.
        val onLongPress = remember(track, filtered) {
            LongPressTrack(track, filtered, longPressedTrack)
        }
        TrackRow(
            track,
            onPlay,
            onFavourite,
            onLongPress
        )
    }
}
