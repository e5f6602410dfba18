/*
 * Inserts album rows, ignoring conflicts, and finds an album's id by name and artist.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.AlbumEntity

@Dao
interface AlbumDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(album: AlbumEntity): Long

    /**
     * `IS` lets a null artistId match rows with no artist, where `=` with NULL would never match.
     */
    @Query("SELECT id FROM albums WHERE name = :name AND artistId IS :artistId LIMIT 1")
    suspend fun findId(name: String, artistId: Long?): Long?
}
