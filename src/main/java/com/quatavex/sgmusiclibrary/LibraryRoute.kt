/*
 * Adapts the library screen to a navigation destination's content lambda. It passes the view model
 * and the play, queue and add-files or add-folder callbacks straight through, and ignores the
 * scope and entry.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.screens.LibraryScreen

internal class LibraryRoute(
  val libraryViewModel: LibraryViewModel,
  val playTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
  val addToQueue: (List<TrackWithNames>) -> Unit,
  val onAddFiles: () -> Unit,
  val onAddFolder: () -> Unit,
  val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    LibraryScreen(
      libraryViewModel,
      playTrack,
      addToQueue,
      onAddFiles,
      onAddFolder,
      { navController.navigate("remote_devices") },
    )
  }
}
