/*
 * Builds the bottom navigation bar's items by emitting one NavigationBarItem per AppDestination
 * entry, in declaration order. The route passed in decides both which item is highlighted and
 * which back-stack options a tap uses.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.quatavex.sgmusiclibrary.ui.nav.AppDestination

internal class BottomBarItems(
  val currentRoute: String?,
  val navController: NavHostController
) : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(rowScope: RowScope) {
    for (destination in AppDestination.entries) {
      // Selection is an exact string match, so a null or unmatched route highlights no item.
      val selected = currentRoute == destination.route
      rowScope.NavigationBarItem(
        selected = selected,
        onClick = {
          if (currentRoute == destination.route) {
            // Re-selecting the current tab replaces it with a fresh copy
            navController.navigate(destination.route) {
              // The inclusive pop removes the existing entry itself, so the navigate pushes a new
              // entry in its place instead of stacking a duplicate.
              popUpTo(destination.route) {
                inclusive = true
              }
            }
          } else {
            // Tab state is neither saved nor restored when leaving Now Playing
            val leavingNowPlaying = currentRoute == AppDestination.NOW_PLAYING.route
            navController.navigate(destination.route) {
              // Popping to the graph's start destination keeps the stack from growing with each
              // tab switch. For example, Library to Playlists to Favourites leaves only the start
              // entry under Favourites.
              popUpTo(id = navController.graph.findStartDestination().id) {
                saveState = !leavingNowPlaying
              }

              // Prevents a second copy when the target is already on top.
              launchSingleTop = true
              // When leaving Now Playing, the target opens fresh even if its state was saved on an
              // earlier switch.
              restoreState = !leavingNowPlaying
            }
          }
        },
        icon = { Icon(destination.icon, destination.label) },
      )
    }
  }
}
