/*
 * The four states a peer connection can be in.
 */
package com.quatavex.sgmusiclibrary.remote

enum class PeerConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED
}
