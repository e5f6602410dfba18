package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.Index

/** A peer's track as last listed by it; the columns are those of the v1 → v2 migration. */
@Entity(
    tableName = "cached_remote_tracks",
    primaryKeys = ["peerUuid", "id"],
    indices = [Index(value = ["peerUuid"])],
)
data class CachedRemoteTrackEntity(
    val peerUuid: String,
    val id: Long,
    val title: String,
    val artist: String?,
    val album: String?,
    val trackNumber: Int?,
    val duration: Long,
    val genre: String?,
    val year: String?,
)
