/*
 * Adapts the playlists screen to a navigation destination's content lambda. Each invocation
 * ignores the animation scope and back-stack entry and passes the view model and the play and
 * queue callbacks unchanged to PlaylistsScreen.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.screens.PlaylistsScreen

internal class PlaylistsRoute(
  val libraryViewModel: LibraryViewModel,
  val playTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
  val addToQueue: (List<TrackWithNames>) -> Unit
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    PlaylistsScreen(
      libraryViewModel,
      playTrack,
      addToQueue,
    )
  }
}
