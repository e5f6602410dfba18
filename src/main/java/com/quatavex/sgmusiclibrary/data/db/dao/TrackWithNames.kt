/*
 * Row shape for TRACK_WITH_NAMES_SELECT; artist and album hold joined names and are null when
 * unlinked.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

data class TrackWithNames(
    val id: Long,
    val contentUriOrPath: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val trackNumber: Int?,
    val year: String?,
    val genre: String?,
    val durationMs: Long,
    val isFavourite: Boolean
)
