/*
 * implements the WebRTC peer connection observer and acts on three callbacks. ICE gathering
 * completion completes the deferred that AwaitIceGatheringComplete waits on. An incoming data
 * channel is handed to the session. A failed or closed connection sets the session state to
 * FAILED, which ends any AwaitConnectionSettled wait. All other callbacks do nothing.
 */
package com.quatavex.sgmusiclibrary.remote

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

// forwards peer connection events to the session
class SessionConnectionObserver internal constructor(
    private val iceGatheringComplete: CompletableDeferred<Unit>,
    private val session: PeerSession,
) : PeerConnection.Observer {

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        // complete takes effect only on its first call, so later COMPLETE events change nothing.
        if (state == PeerConnection.IceGatheringState.COMPLETE) iceGatheringComplete.complete(Unit)
    }

    override fun onDataChannel(dc: DataChannel) {
        session.wireChannel(dc)
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
            // CLOSED is also mapped to FAILED, and every other state leaves the session state
            // unchanged.
            PeerConnection.PeerConnectionState.FAILED,
            PeerConnection.PeerConnectionState.CLOSED ->
                session._state.value = PeerConnectionState.FAILED
            else -> {}
        }
    }

    override fun onSignalingChange(s: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(r: Boolean) {}
    override fun onIceCandidate(c: IceCandidate) {}
    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
    override fun onAddStream(s: MediaStream) {}
    override fun onRemoveStream(s: MediaStream) {}
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
}
