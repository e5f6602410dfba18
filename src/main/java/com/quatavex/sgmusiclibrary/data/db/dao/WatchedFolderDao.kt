/*
 * Stores watched folders in the order they were added, as a live Flow or a one-shot list, with
 * insert and delete by id.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchedFolderDao {
    @Query("SELECT * FROM watched_folders ORDER BY addedAt")
    fun observeAll(): Flow<List<WatchedFolderEntity>>

    @Query("SELECT * FROM watched_folders ORDER BY addedAt")
    suspend fun getAll(): List<WatchedFolderEntity>

    /**
     * REPLACE means inserting a folder whose key already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(folder: WatchedFolderEntity): Long

    @Query("DELETE FROM watched_folders WHERE id = :id")
    suspend fun delete(id: Long)
}
