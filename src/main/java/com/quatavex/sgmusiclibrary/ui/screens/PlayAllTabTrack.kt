/*
 * Click action that starts playback of one track, with the tab's filtered list as its context.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

internal class PlayAllTabTrack(
    private val onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    private val track: TrackWithNames,
    private val filtered: List<TrackWithNames>,
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, filtered)
    }
}
