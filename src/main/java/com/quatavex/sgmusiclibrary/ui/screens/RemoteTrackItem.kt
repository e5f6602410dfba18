/*
 * Supplies the content for each index of a lazy list of remote tracks. It reads the track at that
 * index from items and checks its id against the favourite set. It then gives RemoteTrackRow three
 * handler objects built from that track. Each handler is remembered under the inputs it captures,
 * so recomposition reuses it until one of them changes.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

/**
 * Item content for the track list: renders one [RemoteTrackRow] and remembers
 * its play, favourite and long-press handlers per track.
 */
class RemoteTrackItem(
    private val items: List<RemoteTrack>,
    private val onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    private val selectedPeerUuid: State<String?>,
    private val displayed: List<RemoteTrack>,
    private val viewModel: RemoteLibraryViewModel,
    private val favouriteIds: State<Set<Long>>,
    private val longPressedTrack: MutableState<Pair<RemoteTrack, List<RemoteTrack>>?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The row's track comes from items, while the play and long-press handlers receive
            // displayed as their list.
            val track = items[index]
            // Reading favouriteIds.value during composition subscribes this item to the favourite
            // set, so any favourite change recomposes it.
            val isFav = favouriteIds.value.contains(track.id)
            val onPlayClick = remember(onPlayTrack, track, selectedPeerUuid, displayed) {
                PlayRemoteTrack(onPlayTrack, track, displayed, selectedPeerUuid)
            }
            val onFavouriteClick = remember(viewModel, track) {
                ToggleRemoteFavourite(viewModel, track)
            }
            // The long-press handler captures the track paired with displayed for the shared
            // longPressedTrack state.
            val onLongPressClick = remember(track, displayed) {
                LongPressRemoteTrack(track, displayed, longPressedTrack)
            }
            RemoteTrackRow(track, isFav, onPlayClick, onFavouriteClick, onLongPressClick)
    }
}
