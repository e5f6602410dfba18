/*
 * UI states of pairing: idle, waiting, success with peer name, or error.
 */
package com.quatavex.sgmusiclibrary.remote

sealed class PairingUiState {
    object Idle : PairingUiState()
    object Waiting : PairingUiState()
    data class Success(val peerName: String) : PairingUiState()
    data class Error(val message: String) : PairingUiState()
}
