/*
 * Room row for the tracks table. Each row holds one audio item's location, tag metadata, size and
 * timing, listening counters and favourite flag, and where the track came from.
 */
package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert. Counters start at zero and lastPlayed
 * stays null until it is set.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contentUriOrPath: String,
    val filename: String,
    val artistId: Long?,
    val albumId: Long?,
    val title: String,
    val trackNumber: Int?,
    val discNumber: Int?,
    val year: String?,
    val genre: String?,
    val filetype: String,
    val durationMs: Long,
    val filesize: Long,
    val modifiedTime: Long,
    val isFavourite: Boolean = false,
    val playCount: Int = 0,
    val skipCount: Int = 0,
    val lastPlayed: Long? = null,
    val source: TrackSource,
    val downloadedFromPeerUuid: String? = null,
    val downloadedFromTrackId: Long? = null,
)
