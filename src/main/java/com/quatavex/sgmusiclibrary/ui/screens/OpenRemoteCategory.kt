package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

/** Drills down into the named entry of the currently selected tab. */
internal class OpenRemoteCategory(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val drillDown: MutableState<Pair<Int, String>?>
) : () -> Unit {
    override fun invoke() {
        // The tab is read at click time, not when this action was built.
        drillDown.value = Pair(selectedTab.value, name)
    }
}
