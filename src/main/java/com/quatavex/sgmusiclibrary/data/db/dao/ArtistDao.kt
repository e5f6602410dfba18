/*
 * Inserts artist rows and looks up an artist's id by exact name.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.ArtistEntity

@Dao
interface ArtistDao {
    /**
     * With IGNORE, Room returns -1 instead of a row id when a conflicting row exists, so findId is
     * the way to get that row's id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(artist: ArtistEntity): Long

    @Query("SELECT id FROM artists WHERE name = :name LIMIT 1")
    suspend fun findId(name: String): Long?
}
