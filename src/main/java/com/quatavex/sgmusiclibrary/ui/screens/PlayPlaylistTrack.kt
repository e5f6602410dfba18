/*
 * The playlist is read from the State at click time, so playback gets the list as it is when
 * tapped, not when this action was built.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.State
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

/** Plays the open playlist from [track]. */
internal class PlayPlaylistTrack(
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val track: TrackWithNames,
    private val tracks: State<List<TrackWithNames>>,
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, tracks.value)
    }
}
