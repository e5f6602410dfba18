// Part of the desktop stand-in: the library of the SG Music Library desktop program, read from the real
// audio files of a folder (tags from WAV INFO chunks and ID3v2 frames, else the file name).
package com.quatavex.sgmusiclibrary.desktop

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

class DesktopLibrary(val folder: File) {
    data class Track(
        val id: Long, val file: File, val title: String, val artist: String?, val album: String?,
        val trackNumber: Int?, val durationMs: Long, val genre: String?, val year: String?,
    )

    val tracks: List<Track> = folder.walkTopDown()
        .filter { it.isFile && it.extension.lowercase() in setOf("mp3", "flac", "m4a", "wav") }
        .sortedBy { it.relativeTo(folder).path }
        .mapIndexed { index, file -> read(index + 1L, file) }
        .toList()

    val favourites: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    fun track(id: Long): Track? = tracks.firstOrNull { it.id == id }

    /** Playlists are the folder's .m3u files, their tracks the lines naming library files, in order. */
    val playlists: List<Pair<String, List<Long>>> = folder.listFiles { f -> f.extension.lowercase() == "m3u" }.orEmpty()
        .sortedBy { it.name }
        .map { m3u ->
            m3u.nameWithoutExtension to m3u.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { line -> tracks.firstOrNull { it.file == File(m3u.parentFile, line.trim()) }?.id }
        }

    /** The album art beside a track's file: cover or folder image. */
    fun art(track: Track): Pair<ByteArray, String>? =
        listOf("cover.jpg", "folder.jpg", "cover.png", "folder.png").map { File(track.file.parentFile, it) }
            .firstOrNull { it.isFile }
            ?.let { it.readBytes() to if (it.extension == "png") "image/png" else "image/jpeg" }

    private fun read(id: Long, file: File): Track {
        val tags = when (file.extension.lowercase()) {
            "wav" -> wavInfo(file)
            "mp3" -> id3(file)
            else -> emptyMap()
        }
        return Track(
            id = id, file = file,
            title = tags["title"] ?: file.nameWithoutExtension,
            artist = tags["artist"], album = tags["album"],
            trackNumber = tags["track"]?.substringBefore('/')?.toIntOrNull(),
            durationMs = if (file.extension.lowercase() == "wav") wavDurationMs(file) else 0,
            genre = tags["genre"], year = tags["year"],
        )
    }

    private fun chunks(file: File): Map<String, ByteBuffer> {
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val found = mutableMapOf<String, ByteBuffer>()
        if (buf.remaining() < 12) return found
        buf.position(12)
        while (buf.remaining() >= 8) {
            val id = String(ByteArray(4).also { buf.get(it) }, Charsets.US_ASCII)
            val size = buf.int
            if (size < 0 || size > buf.remaining()) break
            found[id] = buf.slice().order(ByteOrder.LITTLE_ENDIAN).limit(size) as ByteBuffer
            buf.position(buf.position() + size + (size and 1))
        }
        return found
    }

    private fun wavDurationMs(file: File): Long {
        val c = chunks(file)
        val byteRate = c["fmt "]?.getInt(8) ?: return 0
        val data = c["data"]?.limit() ?: return 0
        return if (byteRate > 0) data * 1000L / byteRate else 0
    }

    private fun wavInfo(file: File): Map<String, String> {
        val list = chunks(file)["LIST"] ?: return emptyMap()
        if (list.limit() < 4 || String(ByteArray(4).also { list.get(it) }, Charsets.US_ASCII) != "INFO") return emptyMap()
        val names = mapOf("INAM" to "title", "IART" to "artist", "IPRD" to "album", "IGNR" to "genre", "ICRD" to "year", "ITRK" to "track")
        val tags = mutableMapOf<String, String>()
        while (list.remaining() >= 8) {
            val id = String(ByteArray(4).also { list.get(it) }, Charsets.US_ASCII)
            val size = list.int
            if (size < 0 || size > list.remaining()) break
            val value = String(ByteArray(size).also { list.get(it) }, Charsets.UTF_8).trimEnd('\u0000').trim()
            if (size and 1 == 1 && list.hasRemaining()) list.get()
            names[id]?.let { if (value.isNotEmpty()) tags[it] = value }
        }
        return tags
    }

    private fun id3(file: File): Map<String, String> {
        val bytes = file.readBytes()
        if (bytes.size < 10 || String(bytes, 0, 3, Charsets.ISO_8859_1) != "ID3") return emptyMap()
        val version = bytes[3].toInt()
        fun syncsafe(at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 7) or (bytes[at + i].toInt() and 0x7f) }
        val end = (10 + syncsafe(6)).coerceAtMost(bytes.size)
        val names = mapOf("TIT2" to "title", "TPE1" to "artist", "TALB" to "album", "TCON" to "genre", "TYER" to "year", "TDRC" to "year", "TRCK" to "track")
        val tags = mutableMapOf<String, String>()
        var pos = 10
        while (pos + 10 <= end && bytes[pos] != 0.toByte()) {
            val id = String(bytes, pos, 4, Charsets.ISO_8859_1)
            val size = if (version >= 4) syncsafe(pos + 4) else ByteBuffer.wrap(bytes, pos + 4, 4).int
            if (size <= 0 || pos + 10 + size > end) break
            names[id]?.let { name ->
                val charset = when (bytes[pos + 10].toInt()) { 1 -> Charsets.UTF_16; 2 -> Charsets.UTF_16BE; 3 -> Charsets.UTF_8; else -> Charsets.ISO_8859_1 }
                val value = String(bytes, pos + 11, size - 1, charset).trimEnd('\u0000').trim()
                if (value.isNotEmpty()) tags[name] = value
            }
            pos += 10 + size
        }
        return tags
    }
}
