package com.quatavex.sgmusiclibrary.ui

import com.quatavex.sgmusiclibrary.remote.RemoteTrack

/**
 * Returns the tracks filtered to those whose title, artist, or album
 * contains the query (case-insensitive). A blank query returns the
 * original list unchanged.
 */
internal class FilterTracksByQuery :
    suspend (List<RemoteTrack>, String) -> List<RemoteTrack> {
    override suspend fun invoke(tracks: List<RemoteTrack>, query: String): List<RemoteTrack> {
        // A whitespace-only query counts as blank and returns the same list instance.
        if (query.isBlank()) return tracks
        // The query is not trimmed. A null artist or album never matches, but the title is always
        // checked.
        return tracks.filter { track ->
            track.title.contains(query, ignoreCase = true) ||
                (track.artist?.contains(query, ignoreCase = true) == true) ||
                (track.album?.contains(query, ignoreCase = true) == true)
        }
    }
}
