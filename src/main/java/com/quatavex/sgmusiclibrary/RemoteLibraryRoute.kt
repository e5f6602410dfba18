/*
 * Adapts the remote library screen to a navigation destination's content lambda. It passes the
 * view model and both remote callbacks through unchanged, and never reads the scope or entry.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatavex.sgmusiclibrary.remote.RemoteTrack
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import com.quatavex.sgmusiclibrary.ui.screens.RemoteLibraryScreen

internal class RemoteLibraryRoute(
  val remoteLibraryViewModel: RemoteLibraryViewModel,
  val playRemoteTrack: (RemoteTrack, String, List<RemoteTrack>) -> Unit,
  val addRemoteToQueue: (List<RemoteTrack>, String) -> Unit,
  val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    RemoteLibraryScreen(
      remoteLibraryViewModel,
      playRemoteTrack,
      addRemoteToQueue,
      { navController.navigate("remote_devices") },
    )
  }
}
