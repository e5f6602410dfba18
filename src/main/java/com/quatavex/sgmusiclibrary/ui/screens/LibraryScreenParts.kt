/*
 * Stateless composable pieces of the library screen: tab text, a category row, the drill-down
 * title and back button, the search hint and the overflow menu. Each one draws from its parameters
 * and reports user actions through the callbacks it is given; SearchLabel adapts its plain values
 * to SearchHint by wrapping them in new state holders.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/** Text of a library tab. */
internal class LibraryTabText(private val title: String) : @Composable () -> Unit {
    /**
     * Passed as Tab's text slot by LibraryTabs.
     */
    @Composable
    override fun invoke() {
        Text(title)
    }
}

/** An Artists / Albums / Genre / Year entry: tap drills down, long-press opens its actions. */
@Composable
fun CategoryListItem(
    name: String,
    tabIndex: Int,
    onOpen: (Pair<Int, String>) -> Unit,
    onLongPress: (Pair<Int, String>) -> Unit,
) {
    // Both gestures report the same (tabIndex, name) pair, e.g. tab 2 and "Jazz" give 2 to "Jazz";
    // the clickable sits before the padding, so the padding is touchable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = { onLongPress(tabIndex to name) }, onClick = { onOpen(tabIndex to name) })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the name take the width left by the arrow, cutting long names to one
        // line with an ellipsis.
        Text(
            text = name,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Default.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    HorizontalDivider()
}

/** The drilled-down category's name. */
@Composable
fun DrillDownTitle(drillDown: Pair<Int, String>?) {
    // With no drill-down the title is empty text.
    Text(drillDown?.second.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun DrillDownBackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

/** The search field's hint for the current tab or drill-down. */
@Composable
fun SearchLabel(drillDown: Pair<Int, String>?, selectedTab: Int) {
    // The holders are created afresh on each composition, not remembered, so SearchHint reads the
    // current arguments and nothing carries over between calls.
    SearchHint(mutableStateOf(drillDown), mutableStateOf(selectedTab)).invoke()
}

/** The ⋮ menu of the library. */
@Composable
fun LibraryMenuActions(
    model: LibraryViewModel,
    menuExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRemoteDevices: () -> Unit,
    onManageWatchedFolders: () -> Unit,
) {
    // The expanded flag lives with the caller; this button only asks for it to become true.
    IconButton(onClick = { onExpandedChange(true) }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "More options")
    }
    DropdownMenu(expanded = menuExpanded, onDismissRequest = { onExpandedChange(false) }) {
        // Entries appear in this order; each click first asks the caller to close the menu, then
        // runs the action. Rescan calls the view model itself, and the rest go to the caller's
        // callbacks.
        listOf(
            "Add files" to onAddFiles,
            "Add folder" to onAddFolder,
            "Watched folders" to onManageWatchedFolders,
            "Rescan" to { model.rescanLibrary() },
            "Remote devices" to onRemoteDevices,
        ).forEach { (label, action) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { onExpandedChange(false); action() })
        }
    }
}
