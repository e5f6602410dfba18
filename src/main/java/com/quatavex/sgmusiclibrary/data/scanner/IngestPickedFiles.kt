/*
 * Persists read access to each picked document URI, then passes every URI that resolves to a
 * single document to the scanner's ingest, one after another. An instance is handed to withContext
 * as its block, so it runs on the caller's chosen dispatcher.
 */
package com.quatavex.sgmusiclibrary.data.scanner

import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.CoroutineScope

internal class IngestPickedFiles(
    private val uris: List<Uri>,
    private val scanner: LibraryScanner
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (uri in uris) {
            try {
                scanner.context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: SecurityException) {
                // A URI whose permission can't be persisted is still ingested.
            }
            // A URI that yields no document is skipped without stopping the loop.
            val file = DocumentFile.fromSingleUri(scanner.context, uri) ?: continue
            scanner.ingest(file)
        }
    }
}
