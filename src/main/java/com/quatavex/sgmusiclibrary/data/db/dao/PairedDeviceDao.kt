/*
 * Reads and writes paired device records keyed by device uuid. Results come as a live Flow or a
 * one-shot list, most recently connected first.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PairedDeviceDao {
    /**
     * Ties on lastConnectedAt fall back to displayName; getAll uses the same order, so both views
     * agree.
     */
    @Query("SELECT * FROM paired_devices ORDER BY lastConnectedAt DESC, displayName")
    fun observeAll(): Flow<List<PairedDeviceEntity>>

    @Query("SELECT * FROM paired_devices ORDER BY lastConnectedAt DESC, displayName")
    suspend fun getAll(): List<PairedDeviceEntity>

    @Query("SELECT * FROM paired_devices WHERE deviceUuid = :uuid")
    suspend fun getByUuid(uuid: String): PairedDeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(device: PairedDeviceEntity): Long

    @Query("DELETE FROM paired_devices WHERE deviceUuid = :uuid")
    suspend fun delete(uuid: String)

    /**
     * Changes only the timestamp; an unknown uuid matches no rows, and nothing is raised.
     */
    @Query("UPDATE paired_devices SET lastConnectedAt = :time WHERE deviceUuid = :uuid")
    suspend fun updateLastConnected(uuid: String, time: Long)
}
