/*
 * Stores per-peer copies of remote track listings, keyed by the peer's uuid. Reads return one
 * peer's tracks sorted by title, or one track by id. replaceForPeer swaps a peer's whole listing
 * in one step.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity

@Dao
interface CachedRemoteTrackDao {
    @Query("SELECT * FROM cached_remote_tracks WHERE peerUuid = :peerUuid ORDER BY title")
    suspend fun getByPeer(peerUuid: String): List<CachedRemoteTrackEntity>

    /** Look up a single cached track by its `id` on a given peer. */
    @Query("SELECT * FROM cached_remote_tracks WHERE peerUuid = :peerUuid AND id = :trackId LIMIT 1")
    suspend fun getByPeerAndId(peerUuid: String, trackId: Long): CachedRemoteTrackEntity?

    @Query("DELETE FROM cached_remote_tracks WHERE peerUuid = :peerUuid")
    suspend fun deleteByPeer(peerUuid: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(tracks: List<CachedRemoteTrackEntity>)

    /**
     * Runs as one transaction, so a reader never sees the peer's old rows deleted without the new
     * ones inserted.
     */
    @Transaction
    suspend fun replaceForPeer(peerUuid: String, tracks: List<CachedRemoteTrackEntity>) {
        deleteByPeer(peerUuid)
        // An empty list leaves the peer with no cached tracks, and insertAll is skipped.
        if (tracks.isEmpty()) return
        insertAll(tracks)
    }
}
