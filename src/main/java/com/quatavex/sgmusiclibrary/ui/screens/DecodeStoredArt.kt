package com.quatavex.sgmusiclibrary.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Renders the given already-resolved cache file to an [ImageBitmap], or null if it can't be decoded. */
internal class DecodeStoredArt(
    private val file: File
) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * decodeFile returns null for a missing or undecodable file, and that null is the result.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap()
}
