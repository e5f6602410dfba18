/*
 * Passes on each incoming track list, keeping only tracks whose album equals the given name, in
 * their original order.
 */
package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.flow.FlowCollector

/** Filter [tracks] to only those belonging to [album]. */
class TracksForAlbumCollector(
    val upstream: FlowCollector<List<RemoteTrack>>,
    val album: String
) : FlowCollector<List<RemoteTrack>> {
    override suspend fun emit(tracks: List<RemoteTrack>) {
        // An empty result is still forwarded.
        upstream.emit(tracks.filter { it.album == album })
    }
}
