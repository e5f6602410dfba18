/*
 * Adapts the remote devices screen to a navigation destination and supplies its back action from
 * the shared controller.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.ui.screens.RemoteDevicesScreen

internal class RemoteDevicesRoute(
  val remoteDeviceManager: RemoteDeviceManager,
  val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
  @Composable
  override operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
  ) {
    RemoteDevicesScreen(
      remoteDeviceManager,
      { navController.popBackStack() },
    )
  }
}
