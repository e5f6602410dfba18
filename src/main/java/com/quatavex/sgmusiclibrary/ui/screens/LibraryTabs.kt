/*
 * Draws one Tab per entry of TABS, marked selected when its index equals selectedTab. Choosing a
 * tab stores its index and clears drillDown, so the new tab starts outside any category.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// lambda tab content: sets selected tab and clears drill-down
internal class LibraryTabs(
    private val selectedTab: MutableState<Int>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TABS.forEachIndexed { index, title ->
            Tab(
                selected = selectedTab.value == index,
                onClick = {
                    selectedTab.value = index
                    drillDown.value = null
                },
                text = LibraryTabText(title),
            )
        }
    }
}
