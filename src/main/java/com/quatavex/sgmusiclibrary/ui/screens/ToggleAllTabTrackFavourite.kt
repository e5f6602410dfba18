/*
 * Heart handler for the All tab. It sets the track's favourite flag to the opposite of the flag in
 * the captured track.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

internal class ToggleAllTabTrackFavourite(
    private val viewModel: LibraryViewModel,
    private val track: TrackWithNames,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavourite(track.id, !track.isFavourite)
    }
}
