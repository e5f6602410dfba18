/*
 * Holds the state of a remote library screen: the chosen peer, its track list, its favourites and
 * a loading flag. Two coroutines started in init drive it: one combines the paired devices with
 * the session states and collects the result, and the other follows the selected peer uuid. The
 * live list from the peer replaces the cached one once it is non-empty, and every tab list, search
 * result and per-artist, album, genre or year flow is derived from that merged list. Loading
 * writes the answer into the cache, then prefetches album art in the background.
 */
package com.quatavex.sgmusiclibrary.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatavex.sgmusiclibrary.SgMusicLibraryApp
import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity
import com.quatavex.sgmusiclibrary.remote.PeerSession
import com.quatavex.sgmusiclibrary.remote.RemoteAlbumArtCache
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Maps a cached row back to the wire model; the peer key is dropped and trackNumber becomes
 * track_number.
 */
private fun CachedRemoteTrackEntity.toRemoteTrack(): RemoteTrack = RemoteTrack(
    id = id,
    title = title,
    artist = artist,
    album = album,
    track_number = trackNumber,
    duration = duration,
    genre = genre,
    year = year
)

/**
 * Tags a track with the peer it came from, so the DAO can read and replace rows per peer uuid.
 */
private fun RemoteTrack.toCacheEntity(peerUuid: String): CachedRemoteTrackEntity = CachedRemoteTrackEntity(
    peerUuid = peerUuid,
    id = id,
    title = title,
    artist = artist,
    album = album,
    trackNumber = track_number,
    duration = duration,
    genre = genre,
    year = year
)

/**
 * The library of the connected desktop: the peer is picked among the paired devices, its tracks are
 * shown from the cache until it answers, then queried, cached and browsed by tab and search.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RemoteLibraryViewModel(application: Application) : AndroidViewModel(application) {

    // Casts the application to SgMusicLibraryApp, so construction throws under any other
    // Application class.
    internal val remoteManager: RemoteDeviceManager = (application as SgMusicLibraryApp).remoteDeviceManager
    internal val artCache = RemoteAlbumArtCache(application)
    // Takes the DAO from the manager's database, so the cache lives in the same database the
    // manager holds.
    private val cacheDao = remoteManager.db.cachedRemoteTrackDao()

    // Null until a peer is chosen; toggleFavourite does nothing while it is null.
    internal val _selectedPeerUuid = MutableStateFlow<String?>(null)
    val selectedPeerUuid: StateFlow<String?> = _selectedPeerUuid.asStateFlow()

    /** The tracks the peer listed in this session; empty until it answers. */
    internal val _allTracks = MutableStateFlow<List<RemoteTrack>>(emptyList())
    // Filled only by loadFromCache and shown only while the live list is empty.
    private val cachedTracks = MutableStateFlow<List<RemoteTrack>>(emptyList())
    // Set for the span of one loadLibrary query and cache write, and reset in finally even when
    // they throw.
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    // Replaced as a whole after a successful load and changed one id at a time by toggleFavourite.
    private val _favouriteIds = MutableStateFlow<Set<Long>>(emptySet())
    val favouriteIds: StateFlow<Set<Long>> = _favouriteIds.asStateFlow()

    // Written directly by the UI; each change re-runs the filter behind filteredTracks.
    val searchQuery = MutableStateFlow("")

    /** The peer's tracks, or the cached ones until it has answered. */
    val tracks: StateFlow<List<RemoteTrack>> = combine(_allTracks, cachedTracks) { live, cached -> live.ifEmpty { cached } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    // The merged list above is shared eagerly and stays current, while this and the tab lists
    // below stop their upstream five seconds after their last collector leaves and keep their last
    // value meanwhile.
    val filteredTracks: StateFlow<List<RemoteTrack>> = combine(tracks, searchQuery, FilterTracksByQuery())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val artists: StateFlow<List<String>> = ArtistNamesFlow(tracks).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val albums: StateFlow<List<String>> = AlbumNamesFlow(tracks).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val genres: StateFlow<List<String>> = GenreNamesFlow(tracks).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val years: StateFlow<List<String>> = YearsFlow(tracks).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Each call builds a new cold flow over tracks; nothing is shared, so each collector filters
    // every list itself.
    fun tracksForArtist(artist: String): Flow<List<RemoteTrack>> = TracksForArtistFlow(tracks, artist)
    fun tracksForAlbum(album: String): Flow<List<RemoteTrack>> = TracksForAlbumFlow(tracks, album)
    fun tracksForGenre(genre: String): Flow<List<RemoteTrack>> = TracksForGenreFlow(tracks, genre)
    fun tracksForYear(year: String): Flow<List<RemoteTrack>> = TracksForYearFlow(tracks, year)

    // Two separate coroutines, so a slow library load never holds up the reaction to device or
    // session changes.
    init {
        viewModelScope.launch {
            combine(remoteManager.pairedDevices, remoteManager.sessionStates, PickPeerToSelect())
                .collect(SelectFirstPeer(this@RemoteLibraryViewModel))
        }
        // transformLatest cancels the block still running for an older peer as soon as a newer
        // uuid arrives.
        viewModelScope.launch {
            _selectedPeerUuid.transformLatest(SelectedPeerState(this@RemoteLibraryViewModel))
                .collect(LoadLibraryOnConnect(this@RemoteLibraryViewModel))
        }
    }

    internal suspend fun loadFromCache(peerUuid: String) {
        // Replaces rather than merges the cached list; a peer with no rows gives an empty list, so
        // nothing shows until it answers.
        cachedTracks.value = cacheDao.getByPeer(peerUuid).map { it.toRemoteTrack() }
    }

    /** Queries the peer's whole library, caches it, and reads its favourites; then fetches album art. */
    internal suspend fun loadLibrary(peerUuid: String) {
        // Without a session the method returns before touching the loading flag or starting art
        // prefetch.
        val session = getSession(peerUuid) ?: return
        _isLoading.value = true
        try {
            val listed = session.query()
            // Published before the cache write, so the answer shows even if the write throws; in
            // that case favourites are not read.
            _allTracks.value = listed
            cacheDao.replaceForPeer(peerUuid, listed.map { it.toCacheEntity(peerUuid) })
            // Duplicate ids in the answer collapse into one entry of the set.
            _favouriteIds.value = session.favouriteIds().toSet()
        } catch (e: Exception) {
            // The cached list stays shown; the next connection tries again.
        } finally {
            _isLoading.value = false
        }
        // Launched in viewModelScope, so it outlives this call and its cancellation; it reads
        // _allTracks now, so after a failed first query the list is empty and no art is requested.
        viewModelScope.launch(Dispatchers.IO) { startArtPrefetch(session, peerUuid, _allTracks.value) }
    }

    /** Fetches the art of each album once; an album the peer has none for is marked as such. */
    private suspend fun startArtPrefetch(session: PeerSession, peerUuid: String, listed: List<RemoteTrack>) {
        // One request per artist and album pair, using its first track's id: 12 tracks on 2 albums
        // by one artist give 2 requests, as do two artists with albums of the same title.
        for (track in listed.distinctBy { it.artist to it.album }) {
            // When this check returns true the album is skipped without a request.
            if (AlbumArtAlreadyKnown(this, peerUuid, track).invoke(viewModelScope)) continue
            val art = try {
                session.getAlbumArt(track.id)
            } catch (e: Exception) {
                // A failing album is skipped and the loop goes on with the next one.
                continue
            }
            StoreFetchedAlbumArt(art, this, peerUuid, track).invoke(viewModelScope)
        }
    }

    // Adds rows through insertAll without clearing the peer's other rows, unlike the replace in
    // loadLibrary.
    suspend fun cacheTracks(peerUuid: String, tracks: List<RemoteTrack>) {
        cacheDao.insertAll(tracks.map { it.toCacheEntity(peerUuid) })
    }

    suspend fun getCachedTrack(peerUuid: String, trackId: Long): CachedRemoteTrackEntity? =
        cacheDao.getByPeerAndId(peerUuid, trackId)

    // Null when the manager holds no session for the uuid; loadLibrary and toggleFavourite then do
    // nothing.
    fun getSession(peerUuid: String): PeerSession? = remoteManager.getSession(peerUuid)

    /** Toggles the favourite flag on the desktop and shows what it answers. */
    fun toggleFavourite(trackId: Long) {
        // Returns at once when no peer is selected or that peer has no session.
        val session = _selectedPeerUuid.value?.let { getSession(it) } ?: return
        viewModelScope.launch {
            try {
                val favourite = session.toggleFavourite(trackId)
                // Follows the desktop's answer instead of flipping locally: if track 42 is
                // answered true it is added even if already present, and false removes it.
                _favouriteIds.update { if (favourite) it + trackId else it - trackId }
            } catch (e: Exception) {
                // The heart keeps its state when the desktop doesn't answer.
            }
        }
    }
}
