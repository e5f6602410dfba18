/*
 * Click action that opens a drill-down by storing the current tab index paired with the given
 * name.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenCategory(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        drillDown.value = selectedTab.value to name
    }
}
