/*
 * Supplies per-index item content for a lazy list of category names: each row shows the name with
 * a trailing arrow, opens the category on tap and records it on long-press. The handlers share the
 * screen's selectedTab, longPressedCategory and drillDown state holders, so they act on whatever
 * those hold at the moment of the press.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Item content of the category list: a clickable row with the name and an arrow, then a divider.
class CategoryItem(
    private val items: List<String>,
    private val selectedTab: MutableState<Int>,
    private val longPressedCategory: MutableState<Pair<Int, String>?>,
    private val drillDown: MutableState<Pair<Int, String>?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val name = items[i]
        // Keyed only on name: the state holders are fixed for this item object, and
        // LongPressCategory reads the tab when the press happens, so the tab index can't go stale
        // in the remembered object.
        val longClick = remember(name) {
            LongPressCategory(name, selectedTab, longPressedCategory)
        }
        val openClick = remember(name) {
            OpenCategory(name, selectedTab, drillDown)
        }
        // combinedClickable comes before padding, so the touch target and ripple include the 16/14
        // dp padding.
        Row(
            modifier = Modifier.fillMaxWidth()
                .combinedClickable(onLongClick = longClick, onClick = openClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Text(
                    text = name,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f, true),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Default.KeyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        )
        // Placed after every row, the last one included.
        HorizontalDivider()
    }
}
