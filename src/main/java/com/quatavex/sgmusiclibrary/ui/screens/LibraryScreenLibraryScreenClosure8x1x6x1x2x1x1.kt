package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

internal class LibraryScreenLibraryScreenClosure8x1x6x1x2x1x1(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedCategory.value = selectedTab.value to name
    }
}
