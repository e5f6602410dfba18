/*
 * Stores just the pressed track in longPressedTrack, with no list alongside it, unlike the other
 * track long-press handlers; a later press replaces it.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

/** Opens the actions sheet of a playlist's track. */
internal class LongPressPlaylistTrack(
    private val track: TrackWithNames,
    private val longPressedTrack: MutableState<TrackWithNames?>,
) : () -> Unit {
    override fun invoke() {
        longPressedTrack.value = track
    }
}
