
/*
 * Shows a modal bottom sheet for one track, with a header holding its title and an artist/album
 * line, followed by two actions. Each action first forwards the track to its callback and then
 * calls onDismiss. Closing the sheet is left to whatever onDismiss does.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackActionsSheet(
    track: TrackWithNames,
    allTracksInView: List<TrackWithNames>,
    onPlayNow: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Passing true makes the sheet open straight to full height, with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // The subtitle joins the non-null artist and album with an em dash. With artist X and
        // album null it is just X. If both are null the string is empty and no supporting text is
        // drawn.
        ListItem(
            headlineContent = {
                Text(
                    text = track.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            supportingContent = {
                val subtitle =
                    listOfNotNull(
                        track.artist,
                        track.album,
                    ).joinToString(" — ")
                if (subtitle.isNotEmpty()) {
                    Text(
                        text = subtitle,
                        maxLines = 1,
                        overflow =
                            TextOverflow.Ellipsis,
                    )
                }
            },
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("Play now") },
            modifier =
                Modifier.clickable {
                    // Passes the visible list along with the tapped track, so the callback
                    // receives both the chosen track and the list around it.
                    onPlayNow(track, allTracksInView)
                    onDismiss()
                },
            leadingContent = { Icon(Icons.Filled.PlayArrow, contentDescription = null) },
        )
        ListItem(
            headlineContent = { Text("Add to queue") },
            modifier =
                Modifier.clickable {
                    // Wraps only this one track in a list to fit the list-taking callback.
                    onAddToQueue(listOf(track))
                    onDismiss()
                },
            leadingContent = { Icon(Icons.Filled.Add, contentDescription = null) },
        )
    }
}
