/*
 * Lays out the equaliser dialog as a stateless view: it shows the gains passed in eqGains and
 * reports each slider move through onGainChange with the band index, leaving storage to the
 * caller. Band labels are derived once from BiquadEqAudioProcessor's band frequencies, and one
 * chip per presetIcons entry reports its name through onPresetSelected.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.eq.BiquadEqAudioProcessor

/**
 * Frequencies of 1000 Hz and up are shown in kHz without a trailing ".0": 2400.0 → "2.4 kHz",
 * 1000.0 → "1 kHz"; lower ones are truncated to whole Hz, 60.0 → "60 Hz".
 */
private val BAND_LABELS = BiquadEqAudioProcessor.BAND_FREQUENCIES_HZ.map { hz ->
    if (hz >= 1000) "${(hz / 1000).toString().removeSuffix(".0")} kHz" else "${hz.toInt()} Hz"
}

/** The EQ dialog's content: a slider of -12…12 dB for each of the 7 bands, the presets, and Close. */
@Composable
internal fun EqDialogContent(
    onDismiss: () -> Unit,
    eqGains: List<Float>,
    onGainChange: (Int, Float) -> Unit,
    onPresetSelected: (String) -> Unit,
    presetIcons: Map<String, ImageVector>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Equaliser", style = MaterialTheme.typography.titleLarge)
        BAND_LABELS.forEachIndexed { index, label ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, modifier = Modifier.width(64.dp), style = MaterialTheme.typography.bodySmall)
                // Controlled slider: it moves only when the caller feeds the new value back in
                // eqGains; a band with no gain at that index shows 0.
                Slider(
                    value = eqGains.getOrElse(index) { 0f },
                    onValueChange = { onGainChange(index, it) },
                    valueRange = -12f..12f,
                    modifier = Modifier.weight(1f),
                )
                // Signed and rounded to whole dB, e.g. 3.6 → "+4 dB", 0 → "+0 dB".
                Text("%+.0f dB".format(eqGains.getOrElse(index) { 0f }), style = MaterialTheme.typography.bodySmall)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            presetIcons.forEach { (name, icon) ->
                AssistChip(
                    onClick = { onPresetSelected(name) },
                    label = { Text(name) },
                    leadingIcon = { Icon(icon, contentDescription = null) },
                )
            }
        }
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Close") }
    }
}
