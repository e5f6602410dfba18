/*
 * Hosts the Now Playing screen as a navigation destination. It hands the screen the playback
 * service, both library view models and the settings repository unchanged, and never reads the
 * scope or back-stack entry.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.playback.PlaybackService
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import com.quatavex.sgmusiclibrary.ui.screens.NowPlayingScreen

internal class NowPlayingRoute(
  val service: PlaybackService?,
  val libraryViewModel: LibraryViewModel,
  val remoteLibraryViewModel: RemoteLibraryViewModel,
  val settings: SettingsRepository
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    NowPlayingScreen(
      service,
      libraryViewModel,
      remoteLibraryViewModel,
      settings,
    )
  }
}
