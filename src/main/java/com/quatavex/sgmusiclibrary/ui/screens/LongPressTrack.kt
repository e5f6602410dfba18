/*
 * Long-press handler for a track list: stores the track paired with the filtered list it was shown
 * in, replacing any earlier value of longPressedTrack.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

internal class LongPressTrack(
    private val track: TrackWithNames,
    private val filtered: List<TrackWithNames>,
    private val longPressedTrack: MutableState<Pair<TrackWithNames, List<TrackWithNames>>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedTrack.value = track to filtered
    }
}
