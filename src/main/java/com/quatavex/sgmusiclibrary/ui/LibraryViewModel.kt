/*
 * Exposes the music library's database queries to the UI as StateFlows and runs library changes as
 * coroutines in viewModelScope. Most lists come straight from DAO flows, while tracks follows
 * searchQuery through transformLatest, so each new query cancels the work begun for the previous
 * one. Every shared flow starts as an empty list and keeps its upstream running for five seconds
 * after its last collector leaves. Write methods return at once and report no result or error to
 * the caller.
 */
package com.quatavex.sgmusiclibrary.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistTrackCrossRef
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import com.quatavex.sgmusiclibrary.data.scanner.LibraryScanner
import android.net.Uri
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Required because transformLatest, used for tracks, is an experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    internal val db: LibraryDatabase = LibraryDatabase.get(application)
    private val scanner = LibraryScanner(application)

    /**
     * Assigning value here is how the UI changes the search; a StateFlow does not re-emit an equal
     * value, so setting the same query again triggers no new lookup.
     */
    val searchQuery = MutableStateFlow("")

    /** Tracks, re-queried whenever the search query changes. */
    val tracks: StateFlow<List<TrackWithNames>> = searchQuery
        .transformLatest(TracksForQuery(this))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Reactive favourites query. */
    val favourites: StateFlow<List<TrackWithNames>> = db.trackDao().observeFavourites()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val playlists: StateFlow<List<PlaylistEntity>> = db.playlistDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val watchedFolders: StateFlow<List<WatchedFolderEntity>> = db.watchedFolderDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Until the DAO's first emission these hold the empty initial list, so an empty list can mean
     * either not yet loaded or no values at all.
     */
    val artists: StateFlow<List<String>> = db.trackDao().observeDistinctArtists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val albums: StateFlow<List<String>> = db.trackDao().observeDistinctAlbums()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val genres: StateFlow<List<String>> = db.trackDao().observeDistinctGenres()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val years: StateFlow<List<String>> = db.trackDao().observeDistinctYears()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Returned unshared, unlike the properties above, so every collector of a returned flow runs
     * its own query.
     */
    fun observeTrack(id: Long): Flow<TrackWithNames?> = db.trackDao().observeById(id)

    fun tracksForArtist(artist: String) = db.trackDao().observeByArtist(artist)
    fun tracksForAlbum(album: String) = db.trackDao().observeByAlbum(album)
    fun tracksForGenre(genre: String) = db.trackDao().observeByGenre(genre)
    fun tracksForYear(year: String) = db.trackDao().observeByYear(year)

    /** Re-scan every watched folder. */
    fun rescanLibrary() {
        // Launched in viewModelScope, so a scan still running is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch { scanner.rescanAll() }
    }

    /** Import an explicit set of files. */
    fun addFiles(uris: List<Uri>) {
        viewModelScope.launch { scanner.addFiles(uris) }
    }

    /** Register a directory as a watched folder. */
    fun addWatchedFolder(treeUri: Uri) {
        viewModelScope.launch { scanner.addWatchedFolder(treeUri) }
    }

    /** Unregister a watched folder. */
    fun removeWatchedFolder(folder: WatchedFolderEntity) {
        viewModelScope.launch { scanner.removeWatchedFolder(folder) }
    }

    /**
     * Sets the flag to the given value instead of flipping it, so the caller must pass the desired
     * new state.
     */
    fun toggleFavourite(trackId: Long, isFavourite: Boolean) {
        viewModelScope.launch { db.trackDao().setFavourite(trackId, isFavourite) }
    }

    fun tracksForPlaylist(playlistId: Long) = db.playlistDao().observeTracks(playlistId)

    /** One-off fetch of tracks with the given row ids. */
    suspend fun getByIds(ids: List<Long>): List<TrackWithNames> =
        if (ids.isEmpty()) emptyList() else db.trackDao().getByIds(ids)

    fun createPlaylist(name: String, trackIds: List<Long>) {
        viewModelScope.launch {
            val id = db.playlistDao().insert(PlaylistEntity(name = name))
            // Positions continue after the highest existing one; if maxPosition returns null,
            // start is 0, so trackIds [7, 3] get positions 0 and 1 in list order.
            val start = (db.playlistDao().maxPosition(id) ?: -1) + 1
            db.playlistDao().addTracks(trackIds.mapIndexed { i, tid ->
                PlaylistTrackCrossRef(id, tid, start + i)
            })
        }
    }

    fun deletePlaylist(playlistId: Long) {
        viewModelScope.launch { db.playlistDao().delete(playlistId) }
    }
}
