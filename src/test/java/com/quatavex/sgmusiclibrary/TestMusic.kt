/*
 * Test fixtures that write audio files and register the tags Robolectric's MediaMetadataRetriever
 * shadow reports for them. wav builds a playable WAV byte by byte. folder lays out a mixed tree,
 * serves it through AppHost and tags one file. tag attaches metadata to the document URI the app
 * reaches through the picked tree. Because tag builds that URI from AppHost.treeUri, folder calls
 * it only after serveFolder.
 */
package com.quatavex.sgmusiclibrary

import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.quatavex.sgmusiclibrary.host.AppHost
import com.quatavex.sgmusiclibrary.host.FolderDocumentsProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Music files the tests write, and the tags Robolectric's retriever gives them. */
object TestMusic {
    /** A mono 16-bit PCM WAV file of a sine at [hz], with RIFF INFO [tags] (e.g. "INAM" to the title). */
    fun wav(file: File, hz: Double = 440.0, seconds: Double = 1.0, rate: Int = 44_100, tags: Map<String, String> = emptyMap()): File {
        // The sample count truncates: 1.5 s at 44100 Hz gives 66150 samples of two bytes each.
        val samples = (seconds * rate).toInt()
        // Each INFO entry is its id, a little-endian 4-byte size counting the value plus its NUL,
        // the value, the NUL, and a pad byte when that size is odd. For example, "Ann" gives size
        // 4 and no pad. ISO-8859-1 maps each char 0–255 to one byte.
        val info = tags.entries.joinToString("") { (id, value) -> id + String(intArrayOf(value.length + 1).let { ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(it[0]).array() }, Charsets.ISO_8859_1) + value + "\u0000" + if ((value.length + 1) % 2 == 1) "\u0000" else "" }
        // The LIST size adds 4 for "INFO" to the entries' length; with no tags, no LIST chunk is
        // written.
        val list = if (info.isEmpty()) ByteArray(0) else ("LIST" + String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(info.length + 4).array(), Charsets.ISO_8859_1) + "INFO" + info).toByteArray(Charsets.ISO_8859_1)
        // The 44 bytes are the RIFF header, the fmt chunk and the data chunk header.
        val buf = ByteBuffer.allocate(44 + list.size + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size leaves out the first 8 bytes: 36 header bytes plus the LIST chunk and the
        // sample data.
        buf.put("RIFF".toByteArray()).putInt(36 + list.size + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put(list).put("data".toByteArray()).putInt(samples * 2)
        // An amplitude of 8000 stays well inside the signed 16-bit range.
        repeat(samples) { buf.putShort((8000 * sin(2 * PI * hz * it / rate)).toInt().toShort()) }
        // Creates missing parent folders, such as sub/ for sub/Beta.wav.
        file.parentFile?.mkdirs()
        file.writeBytes(buf.array())
        return file
    }

    /** A served folder: Alpha.wav, sub/Beta.wav, sub/Gamma.mp3 and notes.txt, with Alpha tagged. */
    fun folder(dir: File): File {
        wav(File(dir, "Alpha.wav"), 440.0)
        wav(File(dir, "sub/Beta.wav"), 660.0)
        // 64 zero bytes under an .mp3 name, with no audio content.
        File(dir, "sub/Gamma.mp3").writeBytes(ByteArray(64))
        File(dir, "notes.txt").writeText("not audio")
        // Serving comes before tagging, since tag resolves paths against the served tree.
        AppHost.serveFolder(dir)
        tag("Alpha.wav", mapOf(
            MediaMetadataRetriever.METADATA_KEY_TITLE to "Alpha Song",
            MediaMetadataRetriever.METADATA_KEY_ARTIST to "Ann",
            MediaMetadataRetriever.METADATA_KEY_ALBUM to "First",
            MediaMetadataRetriever.METADATA_KEY_GENRE to "Jazz",
            MediaMetadataRetriever.METADATA_KEY_YEAR to "1999",
        ))
        return dir
    }

    /** Tags the served file at [path] as seen through the folder picker's tree. */
    fun tag(path: String, tags: Map<Int, String>) {
        // The document id is the provider's root id joined to the relative path, e.g.
        // ROOT_ID/Alpha.wav.
        val uri = DocumentsContract.buildDocumentUriUsingTree(AppHost.treeUri(), "${FolderDocumentsProvider.ROOT_ID}/$path")
        val source = DataSource.toDataSource(ApplicationProvider.getApplicationContext(), uri)
        // Metadata is registered against this data source, so the retriever reports it when opened
        // on the same URI.
        tags.forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
    }
}
