/*
 * Manages playlists and their ordered track membership in playlist_tracks. maxPosition gives the
 * highest stored position, so new refs can be numbered after it. observeTracks returns a
 * playlist's tracks in position order, with artist and album names.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistTrackCrossRef
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY name")
    fun observeAll(): Flow<List<PlaylistEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(playlist: PlaylistEntity): Long

    @Update
    suspend fun update(playlist: PlaylistEntity)

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    suspend fun delete(playlistId: Long)

    /**
     * Null when the playlist has no tracks, since MAX over zero rows is NULL. For example,
     * positions 0, 1 and 2 give 2, so the next ref would take 3.
     */
    @Query("SELECT MAX(position) FROM playlist_tracks WHERE playlistId = :playlistId")
    suspend fun maxPosition(playlistId: Long): Int?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addTracks(refs: List<PlaylistTrackCrossRef>)

    /**
     * Deletes by track id without renumbering, so gaps stay in the remaining positions.
     */
    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId AND trackId = :trackId")
    suspend fun removeTrack(playlistId: Long, trackId: Long)

    @Query("""
        $TRACK_WITH_NAMES_SELECT
        INNER JOIN playlist_tracks pt ON pt.trackId = t.id
        WHERE pt.playlistId = :playlistId
        ORDER BY pt.position
    """)
    fun observeTracks(playlistId: Long): Flow<List<TrackWithNames>>
}
