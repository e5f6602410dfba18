/*
 * Indexes audio files reached through the Storage Access Framework into the library database.
 * Watched folders are stored as tree URIs, and adding or removing one triggers rescanAll, which
 * walks each folder recursively, collects every supported file's URI, ingests it, and then prunes
 * against that collection. ingest reads tags only for new or modified files, resolves or creates
 * the artist and then the album, and upserts the track. Each public method switches to
 * Dispatchers.IO.
 */
package com.quatavex.sgmusiclibrary.data.scanner

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.AlbumEntity
import com.quatavex.sgmusiclibrary.data.db.entity.ArtistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.TrackSource
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compared with the lowercased text after the last dot, so "Song.MP3" matches but a name with no
 * dot never does.
 */
private val SUPPORTED_EXTENSIONS: Set<String> = setOf("mp3", "flac", "m4a", "wav")

/**
 * Scans watched folders (via SAF) for audio files, extracts tags, and persists
 * artists/albums/tracks.
 */
class LibraryScanner(internal val context: Context) {

    private val db = LibraryDatabase.get(context)

    suspend fun addWatchedFolder(treeUri: Uri) = withContext(Dispatchers.IO) {
        context.contentResolver.takePersistableUriPermission(
            treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        // If the tree can't be resolved, no folder row is stored and no rescan runs.
        val doc = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext
        db.watchedFolderDao().insert(
            WatchedFolderEntity(treeUri = treeUri.toString(), displayName = doc.name ?: treeUri.lastPathSegment ?: "Folder")
        )
        rescanAll()
    }

    suspend fun removeWatchedFolder(folder: WatchedFolderEntity) = withContext(Dispatchers.IO) {
        // The row is deleted before rescanning, so the rescan no longer walks this folder and none
        // of its files reach the seen list.
        db.watchedFolderDao().delete(folder.id)
        try {
            context.contentResolver.releasePersistableUriPermission(
                Uri.parse(folder.treeUri), Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (e: SecurityException) {
            // Permission not held; ignore
        }
        // Its tracks leave the library with it.
        rescanAll()
    }

    /** Walk every watched folder and (re)index all audio files found. */
    suspend fun rescanAll() = withContext(Dispatchers.IO) {
        // Holds the URI string of every supported file found in any folder; a file reachable from
        // two folders is added twice.
        val seen = mutableListOf<String>()
        val folders = db.watchedFolderDao().getAll()
        for (folder in folders) {
            val root = DocumentFile.fromTreeUri(context, Uri.parse(folder.treeUri)) ?: continue
            walk(root, seen)
        }
        // Remove tracks whose files were not seen in this scan.
        db.trackDao().pruneMissing(seen)
    }

    private suspend fun walk(dir: DocumentFile, seen: MutableList<String>) {
        for (child in dir.listFiles()) {
            if (child.isDirectory) {
                walk(child, seen)
            } else if (isSupported(child.name)) {
                // Added before ingest, so a file whose tags can't be read still counts as seen and
                // keeps any track it already has.
                seen.add(child.uri.toString())
                ingest(child)
            }
        }
    }

    private fun isSupported(name: String?): Boolean {
        // "Live.01.FLAC" gives "flac" and passes; "README" gives "" and a null name gives null,
        // and both fail.
        val ext = name?.substringAfterLast('.', "")?.lowercase()
        return ext in SUPPORTED_EXTENSIONS
    }

    internal suspend fun ingest(doc: DocumentFile) {
        val uri = doc.uri.toString()
        val modified = doc.lastModified()
        val existing = db.trackDao().getModifiedTime(uri)
        // A null stored time means the URI is new. Equal times skip tag reading entirely.
        if (existing != null && existing == modified) return // unchanged

        val retriever = MediaMetadataRetriever()
        val tags = try {
            retriever.setDataSource(context, doc.uri)
            extractTags(retriever, doc.name ?: "Unknown")
        } catch (e: Exception) {
            // Skip files we can't read
            return
        } finally {
            retriever.release()
        }

        val artistDao = db.artistDao()
        val albumDao = db.albumDao()
        // A non-positive id from insert is treated as no new row, and the artist is looked up
        // again by name.
        val artistId = artistDao.findId(tags.artist)
            ?: artistDao.insert(ArtistEntity(name = tags.artist)).let { id ->
                if (id > 0) id else artistDao.findId(tags.artist)!!
            }
        // Albums are keyed by name and artist, so one album title under two artists yields two
        // albums.
        val albumId = albumDao.findId(tags.album, artistId)
            ?: albumDao.insert(
                AlbumEntity(name = tags.album, artistId = artistId, year = tags.year)
            ).let { id ->
                if (id > 0) id else albumDao.findId(tags.album, artistId)!!
            }

        // The modifiedTime saved here is what the unchanged check compares on the next pass.
        // filetype is the lowercased extension, or "mp3" when the name is null or has no dot.
        db.trackDao().upsert(
            TrackEntity(
                contentUriOrPath = uri,
                filename = doc.name ?: uri,
                artistId = artistId,
                albumId = albumId,
                title = tags.title,
                trackNumber = tags.trackNumber,
                discNumber = tags.discNumber,
                year = tags.year,
                genre = tags.genre,
                filetype = doc.name?.substringAfterLast('.', "mp3")?.lowercase() ?: "mp3",
                durationMs = tags.durationMs,
                filesize = doc.length(),
                modifiedTime = modified,
                source = TrackSource.LOCAL_SCAN,
            )
        )
    }

    private data class Tags(
        val title: String,
        val artist: String,
        val album: String,
        val genre: String?,
        val year: String?,
        val trackNumber: Int?,
        val discNumber: Int?,
        val durationMs: Long,
    )

    // Blank or missing title, artist and album fall back, e.g. "Intro.m4a" gives title "Intro".
    // Year tries YEAR and then DATE. Track "3/12" gives 3, and a missing duration gives 0.
    private fun extractTags(r: MediaMetadataRetriever, fallbackName: String): Tags {
        fun meta(key: Int) = r.extractMetadata(key)
        return Tags(
            title = meta(MediaMetadataRetriever.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() }
                ?: fallbackName.substringBeforeLast('.'),
            artist = meta(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() } ?: "Unknown Artist",
            album = meta(MediaMetadataRetriever.METADATA_KEY_ALBUM)?.takeIf { it.isNotBlank() } ?: "Unknown Album",
            genre = meta(MediaMetadataRetriever.METADATA_KEY_GENRE),
            year = meta(MediaMetadataRetriever.METADATA_KEY_YEAR)
                ?: meta(MediaMetadataRetriever.METADATA_KEY_DATE),
            trackNumber = meta(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)?.substringBefore('/')?.toIntOrNull(),
            discNumber = meta(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER)?.substringBefore('/')?.toIntOrNull(),
            durationMs = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L,
        )
    }

    /** Scans an explicit list of file URIs. */
    suspend fun addFiles(uris: List<Uri>) = withContext(Dispatchers.IO, IngestPickedFiles(uris, this))
}
