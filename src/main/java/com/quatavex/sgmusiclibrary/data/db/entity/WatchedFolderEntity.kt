/*
 * Room row for the watched_folders table, naming one folder tree and stamping the time it was
 * created.
 */
package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on treeUri allows at most one row per folder tree.
 */
@Entity(
    tableName = "watched_folders",
    indices = [Index(value = ["treeUri"], unique = true)],
)
data class WatchedFolderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val treeUri: String,
    val displayName: String,
    val addedAt: Long = System.currentTimeMillis(),
)
