package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

internal class LibraryScreenLibraryScreenClosure8x1x6x1x2x2x1(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val drillDown: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        drillDown.value = selectedTab.value to name
    }
}
