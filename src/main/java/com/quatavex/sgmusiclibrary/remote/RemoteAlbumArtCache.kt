/*
 * Caches album art on disk by peer, artist and album, with empty .none marker files recording that
 * no art exists, all in one cache subdirectory. Each file name is the hex MD5 key of those three
 * values plus an extension.
 */
package com.quatavex.sgmusiclibrary.remote

import android.content.Context
import java.io.File
import java.security.MessageDigest

class RemoteAlbumArtCache(context: Context) {
    private val dir = File(context.cacheDir, "remote_album_art").apply { mkdirs() }

    /**
     * Example: a null artist and album hash as "uuid||", the same key as empty strings.
     */
    private fun key(peerUuid: String, artist: String?, album: String?): String =
        MessageDigest.getInstance("MD5")
            .digest("$peerUuid|${artist ?: ""}|${album ?: ""}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun getCachedFile(peerUuid: String, artist: String?, album: String?): File? {
        val k = key(peerUuid, artist, album)
        // Scans the directory and returns the first key-matching file that is not a marker; when
        // several extensions are stored, the choice follows listFiles order.
        return dir.listFiles { f -> f.name.startsWith("$k.") && f.extension != "none" }?.firstOrNull()
    }

    fun hasNoArtMarker(peerUuid: String, artist: String?, album: String?): Boolean =
        File(dir, "${key(peerUuid, artist, album)}.none").exists()

    fun markNoArt(peerUuid: String, artist: String?, album: String?) {
        val marker = File(dir, "${key(peerUuid, artist, album)}.none")
        if (!marker.exists()) marker.createNewFile()
    }

    fun store(peerUuid: String, artist: String?, album: String?, bytes: ByteArray, mimeType: String): File {
        // Example: "image/png" gives png and "image/webp" gives webp; anything else, including
        // "image/jpeg", is stored as jpg.
        val ext = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("webp") -> "webp"
            else -> "jpg"
        }
        val file = File(dir, "${key(peerUuid, artist, album)}.$ext")
        file.writeBytes(bytes)
        return file
    }
}
