package com.quatavex.sgmusiclibrary.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.CoroutineScope

/** Loads the album art for the track URI, passing the tree URIs of the watched folders. */
internal class LoadLocalAlbumArt(
    private val context: Context,
    private val uriString: String,
    private val watchedFolders: State<List<WatchedFolderEntity>>
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        // The folder list is read when this runs, not when it was constructed, so the lookup uses
        // the folders watched at that moment. An empty list is passed on unchanged.
        val treeUris = watchedFolders.value.map { it.treeUri }
        return loadAlbumArt(context, uriString, treeUris)
    }
}
