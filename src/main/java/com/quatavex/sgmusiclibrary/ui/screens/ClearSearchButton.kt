/*
 * Clear button for the search text held in searchText.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// lambda clear-search button: only composed when query is non-empty
internal class ClearSearchButton(
    private val searchText: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here makes the slot recompose as the text changes; empty text composes
        // nothing.
        if (searchText.value.isNotEmpty()) {
            // Emptying the text hides this button on the next recomposition.
            IconButton(onClick = { searchText.value = "" }) {
                Icon(Icons.Default.Close, contentDescription = "Clear")
            }
        }
    }
}
