/*
 * Renders the form for pairing with a desktop: a heading, instructions, a numeric code field, a
 * Pair button and the outcome. The typed code lives in a MutableState owned by the caller, so it
 * survives recomposition and can be cleared once pairing starts. The pairing progress comes from a
 * State the caller supplies, and the button's enabled flag, its label and the result line all
 * derive from it. Pressing Pair hands the code to the remote device manager.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quatavex.sgmusiclibrary.remote.PairingUiState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager

internal class PairDesktopSection(
    private val remoteDeviceManager: RemoteDeviceManager,
    private val code: MutableState<String>,
    private val pairingState: State<PairingUiState>,
) {
    /**
     * Called from inside a lazy list item; the body never uses the scope parameter.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "Pair a Desktop",
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "On the desktop: Setup \u2192 Remote Devices \u2192 Pair New Device \u2192 Generate Code",
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = code.value,
            // Accept at most six digits.
            onValueChange = {
                if (it.length <= 6 && it.all { ch -> ch.isDigit() }) {
                    // An edit that breaks the rule is dropped whole rather than trimmed, so the
                    // field keeps its previous value; e.g. pasting "12a" or "1234567" leaves it
                    // unchanged.
                    code.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Pairing code") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // Enabled only for a full six-digit code while no pairing is waiting, so a second request
        // cannot start during one in flight. The code is passed before it is cleared, so the field
        // empties as soon as pairing begins.
        Button(
            onClick = {
                remoteDeviceManager.startPairing(code.value)
                code.value = ""
            },
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            enabled = code.value.length == 6 &&
                pairingState.value !is PairingUiState.Waiting,
        ) {
            Text(text = if (pairingState.value is PairingUiState.Waiting) "Waiting\u2026" else "Pair")
        }
        // Only Success and Error add a line; any other state adds nothing here, and Waiting is
        // shown by the button label instead.
        when (val state = pairingState.value) {
            is PairingUiState.Success ->
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = " Paired with ${state.peerName}",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

            is PairingUiState.Error ->
                Text(
                    text = state.message,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                )

            else -> {
            }
        }
    }
}
