/*
 * Defines the Room database for the local library, paired devices, playlists and a per-peer cache
 * of remote track metadata, with one DAO per area. Callers get it through get, which lazily builds
 * one process-wide instance in library.db and registers the upgrade from version 1 to 2. That
 * upgrade writes the cache table and its index in raw SQL, so their shape must match
 * CachedRemoteTrackEntity as Room sees it at version 2, or Room's schema check fails when the
 * database opens.
 */
package com.quatavex.sgmusiclibrary.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.quatavex.sgmusiclibrary.data.db.dao.AlbumDao
import com.quatavex.sgmusiclibrary.data.db.dao.ArtistDao
import com.quatavex.sgmusiclibrary.data.db.dao.CachedRemoteTrackDao
import com.quatavex.sgmusiclibrary.data.db.dao.PairedDeviceDao
import com.quatavex.sgmusiclibrary.data.db.dao.PlaylistDao
import com.quatavex.sgmusiclibrary.data.db.dao.TrackDao
import com.quatavex.sgmusiclibrary.data.db.dao.WatchedFolderDao
import com.quatavex.sgmusiclibrary.data.db.entity.AlbumEntity
import com.quatavex.sgmusiclibrary.data.db.entity.ArtistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.CachedRemoteTrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistEntity
import com.quatavex.sgmusiclibrary.data.db.entity.PlaylistTrackCrossRef
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity

@Database(
    entities = [
        TrackEntity::class, AlbumEntity::class, ArtistEntity::class,
        WatchedFolderEntity::class, PairedDeviceEntity::class, PlaylistEntity::class,
        PlaylistTrackCrossRef::class, CachedRemoteTrackEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class LibraryDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun albumDao(): AlbumDao
    abstract fun artistDao(): ArtistDao
    abstract fun watchedFolderDao(): WatchedFolderDao
    abstract fun pairedDeviceDao(): PairedDeviceDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun cachedRemoteTrackDao(): CachedRemoteTrackDao

    companion object {
        /**
         * Volatile, so a thread that reads a non-null INSTANCE outside the lock also sees a fully
         * built database.
         */
        @Volatile private var INSTANCE: LibraryDatabase? = null

        // v1 → v2 added the cached_remote_tracks table.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // With the composite key (peerUuid, id), a track id only has to be unique within
                // one peer, so the same id from two peers gives two rows.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS cached_remote_tracks (
                        peerUuid TEXT NOT NULL,
                        id INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        artist TEXT,
                        album TEXT,
                        trackNumber INTEGER,
                        duration INTEGER NOT NULL,
                        genre TEXT,
                        year TEXT,
                        PRIMARY KEY(peerUuid, id)
                    )""",
                )
                // The name follows Room's default index_<table>_<column> form, so it lines up with
                // a default-named index on peerUuid.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_cached_remote_tracks_peerUuid " +
                        "ON cached_remote_tracks(peerUuid)",
                )
            }
        }

        /**
         * Double-checked locking: the outer check skips the lock once the database is built, and
         * the inner check stops two threads that both saw null from building it twice;
         * applicationContext keeps the singleton from holding an Activity.
         */
        fun get(context: Context): LibraryDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    LibraryDatabase::class.java,
                    "library.db",
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
