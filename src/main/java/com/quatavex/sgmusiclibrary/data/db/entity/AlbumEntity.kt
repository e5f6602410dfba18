/*
 * Room albums table; the unique index rejects a repeated name and artistId pair, though SQLite
 * lets rows with a null artistId repeat.
 */
package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "albums",
    indices = [Index(value = ["name", "artistId"], unique = true)],
)
data class AlbumEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val artistId: Long?,
    val year: String?,
)
