/*
 * Chooses the search field's placeholder. While a drill-down is open it always asks for tracks.
 * Otherwise the selected tab index decides: 0 to 3 give tracks, artists, albums and genres, and
 * any other index gives years.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// lambda placeholder: shows a context-aware hint based on current nav level
internal class SearchHint(
    private val drillDown: MutableState<Pair<Int, String>?>,
    private val selectedTab: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            if (drillDown.value != null) "Search tracks…"
            else when (selectedTab.value) {
                0 -> "Search tracks…"
                1 -> "Search artists…"
                2 -> "Search albums…"
                3 -> "Search genres…"
                else -> "Search years…"
            }
        )
    }
}
