package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

// Item content of the playlist track list: one TrackRow per track.
class PlaylistsScreenPlaylistsScreenInvokeLambdaLambdaInlinedItemsDefaultClosure3x6x5x4(
    private val items: List<TrackWithNames>,
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val tracksDelegate: State<List<TrackWithNames>>,
    private val viewModel: LibraryViewModel,
    private val longPressedTrackDelegate: MutableState<TrackWithNames?>
) : @Composable (LazyItemScope, Int) -> Unit {
        @Composable
        override fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            val playAction = remember(onPlayTrack, item, tracksDelegate) {
                PlaylistsScreenPlaylistsScreenClosure3x1x1x2x1x1(onPlayTrack, item, tracksDelegate)
            }
            val removeFromPlaylistAction = remember(viewModel, item) {
                PlaylistsScreenPlaylistsScreenClosure3x1x1x2x2x1(viewModel, item)
            }
            val longPressAction = remember(item) {
                PlaylistsScreenPlaylistsScreenClosure3x1x1x2x3x1(item, longPressedTrackDelegate)
            }
            TrackRow(item, playAction, removeFromPlaylistAction, longPressAction)
        }
    }
