package com.quatavex.sgmusiclibrary.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Decodes the cached album art file to an [ImageBitmap], or null if it can't be decoded. */
internal class DecodeCachedArt(
    private val cachedFile: File
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * decodeFile returns null for a missing or undecodable file, and that null is the result.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        BitmapFactory.decodeFile(cachedFile.absolutePath)?.asImageBitmap()
}
