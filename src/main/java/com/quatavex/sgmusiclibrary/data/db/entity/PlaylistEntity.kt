/*
 * Room playlists table; ids come from autoGenerate, so new rows pass 0.
 */
package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
)
