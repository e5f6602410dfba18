/*
 * Smoke test of a cold start with an empty library. It checks the title, the empty-library hint
 * and all five bottom-bar tabs. It then opens Now Playing to confirm the bound service's "Nothing
 * playing" state rather than a waiting text.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quatavex.sgmusiclibrary.host.AppHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val process = AppHost.processRule()

    @Test
    fun startsOnLibraryWithBottomBarAndBoundService() {
        AppHost.launch()
        compose.onNodeWithText("Music Library").assertExists()
        compose.onNodeWithText("No tracks yet — use the ⋮ menu to add files or a folder to scan.").assertExists()
        // Tabs are found by content description, so icon-only bar items still match.
        for (tab in listOf("Now Playing", "Library", "Remote", "Favourites", "Playlists")) {
            compose.onNodeWithContentDescription(tab).assertExists()
        }
        // The bound service reaches AppRoot: Now Playing shows its controls, not the waiting text.
        compose.onNodeWithContentDescription("Now Playing").performClick()
        compose.onNodeWithText("Nothing playing").assertExists()
    }
}
