/*
 * Pairs each navigation route string with the label text and Material icon shown for it, as a
 * fixed set of enum constants.
 */
package com.quatavex.sgmusiclibrary.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every top-level destination in the app, with its route, label and icon.
 */
enum class AppDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    NOW_PLAYING("now_playing", "Now Playing", Icons.Filled.PlayCircle),
    LIBRARY("library", "Library", Icons.Filled.LibraryMusic),
    /**
     * Route and label are separate strings: this route, remote_library, does not match its label.
     */
    REMOTE("remote_library", "Remote", Icons.Filled.Cast),
    FAVOURITES("favourites", "Favourites", Icons.Filled.Favorite),
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts.
     */
    PLAYLISTS("playlists", "Playlists", Icons.AutoMirrored.Filled.PlaylistPlay),
}
