/*
 * Shared query prefix whose columns fill TrackWithNames; the LEFT JOINs keep tracks without an
 * artist or album, giving null names.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

internal const val TRACK_WITH_NAMES_SELECT = """
    SELECT t.id, t.contentUriOrPath, t.title, ar.name AS artist, al.name AS album,
           t.trackNumber, t.year, t.genre, t.durationMs, t.isFavourite
    FROM tracks t
    LEFT JOIN artists ar ON ar.id = t.artistId
    LEFT JOIN albums al ON al.id = t.albumId
"""
