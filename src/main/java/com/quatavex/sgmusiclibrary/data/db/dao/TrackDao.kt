/*
 * Queries and maintains the tracks table. Most reads use the shared TRACK_WITH_NAMES_SELECT join
 * and come back as Flows, which Room re-emits when the queried tables change. Browse filters match
 * exact artist, album, genre or year strings. Writes cover upsert, favourite flags and pruning
 * tree-URI tracks that are no longer present.
 */
package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * REPLACE deletes a conflicting row and inserts the new one, rather than updating columns in
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(track: TrackEntity): Long

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun getEntity(id: Long): TrackEntity?

    @Query("$TRACK_WITH_NAMES_SELECT WHERE t.id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<TrackWithNames>

    /**
     * Sorts by artist, then album, then track number, then title; in SQLite, NULL names and track
     * numbers sort first.
     */
    @Query("$TRACK_WITH_NAMES_SELECT ORDER BY ar.name, al.name, t.trackNumber, t.title")
    fun observeAll(): Flow<List<TrackWithNames>>

    @Query("$TRACK_WITH_NAMES_SELECT WHERE t.id = :id")
    fun observeById(id: Long): Flow<TrackWithNames?>

    @Query("$TRACK_WITH_NAMES_SELECT WHERE ar.name = :artist ORDER BY al.name, t.trackNumber, t.title")
    fun observeByArtist(artist: String): Flow<List<TrackWithNames>>

    /**
     * Matches on album name only, so same-named albums by different artists are merged here.
     */
    @Query("$TRACK_WITH_NAMES_SELECT WHERE al.name = :album ORDER BY t.trackNumber, t.title")
    fun observeByAlbum(album: String): Flow<List<TrackWithNames>>

    @Query("$TRACK_WITH_NAMES_SELECT WHERE t.genre = :genre ORDER BY ar.name, al.name, t.trackNumber, t.title")
    fun observeByGenre(genre: String): Flow<List<TrackWithNames>>

    @Query("$TRACK_WITH_NAMES_SELECT WHERE t.year = :year ORDER BY ar.name, al.name, t.trackNumber, t.title")
    fun observeByYear(year: String): Flow<List<TrackWithNames>>

    /**
     * Wraps the filter in % wildcards, so any substring of the title, artist or album matches.
     * SQLite LIKE ignores ASCII case, and any % or _ inside the filter also acts as a wildcard.
     */
    @Query("""$TRACK_WITH_NAMES_SELECT
        WHERE t.title LIKE '%' || :filter || '%'
           OR ar.name LIKE '%' || :filter || '%'
           OR al.name LIKE '%' || :filter || '%'
        ORDER BY ar.name, al.name, t.trackNumber, t.title""")
    fun search(filter: String): Flow<List<TrackWithNames>>

    @Query("""$TRACK_WITH_NAMES_SELECT
        WHERE t.isFavourite = 1
        ORDER BY ar.name, al.name, t.trackNumber, t.title""")
    fun observeFavourites(): Flow<List<TrackWithNames>>

    @Query("SELECT id FROM tracks WHERE isFavourite = 1")
    suspend fun getFavouriteIds(): List<Long>

    /**
     * Returns ids that appear both in tracks and in this peer's cached listing under the same id.
     */
    @Query("""SELECT t.id FROM tracks t
        INNER JOIN cached_remote_tracks ck
               ON ck.id = t.id AND ck.peerUuid = :peerUuid""")
    suspend fun getDownloadedRemoteIds(peerUuid: String): List<Long>

    /**
     * Null when no row has this uri.
     */
    @Query("SELECT modifiedTime FROM tracks WHERE contentUriOrPath = :uri")
    suspend fun getModifiedTime(uri: String): Long?

    @Query("UPDATE tracks SET isFavourite = :isFavourite WHERE id = :trackId")
    suspend fun setFavourite(trackId: Long, isFavourite: Boolean)

    /**
     * Removes only rows whose path contains '/tree/', so other entries stay whatever the list
     * holds. An empty list deletes every such row.
     */
    @Query("DELETE FROM tracks WHERE contentUriOrPath NOT IN (:stillPresentUris) AND contentUriOrPath LIKE '%/tree/%'")
    suspend fun pruneMissing(stillPresentUris: List<String>)

    /**
     * Lists only artists that some track references; IS NOT NULL drops tracks with no artist.
     */
    @Query("SELECT DISTINCT ar.name FROM tracks t LEFT JOIN artists ar ON ar.id = t.artistId WHERE ar.name IS NOT NULL ORDER BY ar.name")
    fun observeDistinctArtists(): Flow<List<String>>

    @Query("SELECT DISTINCT al.name FROM tracks t LEFT JOIN albums al ON al.id = t.albumId WHERE al.name IS NOT NULL ORDER BY al.name")
    fun observeDistinctAlbums(): Flow<List<String>>

    @Query("SELECT DISTINCT t.genre FROM tracks t WHERE t.genre IS NOT NULL ORDER BY t.genre")
    fun observeDistinctGenres(): Flow<List<String>>

    @Query("SELECT DISTINCT t.year FROM tracks t WHERE t.year IS NOT NULL ORDER BY t.year")
    fun observeDistinctYears(): Flow<List<String>>
}
