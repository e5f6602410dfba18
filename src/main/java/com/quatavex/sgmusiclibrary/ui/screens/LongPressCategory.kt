/*
 * Long-press handler storing the tab index and category name in longPressedCategory; the tab is
 * read at press time, not at construction.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.runtime.MutableState

internal class LongPressCategory(
    private val name: String,
    private val selectedTab: MutableState<Int>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
) : () -> Unit {
    override fun invoke() {
        longPressedCategory.value = selectedTab.value to name
    }
}
