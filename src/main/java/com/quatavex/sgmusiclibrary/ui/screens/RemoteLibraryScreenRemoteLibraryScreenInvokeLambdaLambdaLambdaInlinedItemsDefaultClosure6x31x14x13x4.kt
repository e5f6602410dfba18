package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel

/**
 * Item content for the track list: renders one [RemoteTrackRow] and remembers
 * its play, favourite and long-press handlers per track.
 */
class RemoteLibraryScreenRemoteLibraryScreenInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure6x31x14x13x4(
    private val items: List<RemoteTrack>,
    private val onPlayTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
    private val selectedPeerUuid: State<String?>,
    private val displayed: List<RemoteTrack>,
    private val viewModel: RemoteLibraryViewModel,
    private val favouriteIds: State<Set<String>>,
    private val longPressedTrack: MutableState<Pair<RemoteTrack, List<RemoteTrack>>?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(
            `$composer`,
            "C152@7074L22:LazyDsl.kt#428nma"
        )
        var `$dirty` = `$changed`
        if (`$changed` and 0x6 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(scope)) 0x4 else 0x2
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        if (`$dirty` and 0x93 != 0x92 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val track = items[index]
            `$composer`.startReplaceGroup(606968998)
            val isFav = favouriteIds.value.contains(track.id)
            `$composer`.startReplaceGroup(19584915)
            val invalidPlay = `$composer`.changed(onPlayTrack) or
                    `$composer`.changed(track) or
                    `$composer`.changed(selectedPeerUuid) or
                    `$composer`.changedInstance(displayed)
            val rememberedPlay = `$composer`.rememberedValue()
            val onPlayClick: () -> Unit
            if (invalidPlay || rememberedPlay === Composer.Empty) {
                onPlayClick = RemoteLibraryScreenRemoteLibraryScreenClosure6x1x6x1x2x1x1(onPlayTrack, track, displayed, selectedPeerUuid)
                `$composer`.updateRememberedValue(onPlayClick)
            } else {
                onPlayClick = rememberedPlay as () -> Unit
            }
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(19588449)
            val invalidFavourite = `$composer`.changedInstance(viewModel) or `$composer`.changed(track)
            val rememberedFavourite = `$composer`.rememberedValue()
            val onFavouriteClick: () -> Unit
            if (invalidFavourite || rememberedFavourite === Composer.Empty) {
                onFavouriteClick = { viewModel.toggleFavourite(track.id) }
                `$composer`.updateRememberedValue(onFavouriteClick)
            } else {
                onFavouriteClick = rememberedFavourite as () -> Unit
            }
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(19591239)
            val invalidLongPress = `$composer`.changed(track) or `$composer`.changedInstance(displayed)
            val rememberedLongPress = `$composer`.rememberedValue()
            val onLongPressClick: () -> Unit
            if (invalidLongPress || rememberedLongPress === Composer.Empty) {
                onLongPressClick = { longPressedTrack.value = Pair(track, displayed) }
                `$composer`.updateRememberedValue(onLongPressClick)
            } else {
                onLongPressClick = rememberedLongPress as () -> Unit
            }
            `$composer`.endReplaceGroup()
            RemoteTrackRow(track, isFav, onPlayClick, onFavouriteClick, onLongPressClick, null, `$composer`, 0x0, 0x20)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
