// Stand-in for Android's WebRTC (org.webrtc), which runs only on Android: the members the app calls,
// handing on to the served webrtc-java (dev.onvoid.webrtc) so that real data channels open on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
    private final RTCPeerConnection delegate;

    PeerConnection(RTCPeerConnection delegate) {
        this.delegate = delegate;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit rtcInit = new RTCDataChannelInit();
        // Only the ordered flag is passed on; Android's library also applies the Init's other
        // settings, such as retransmit limits and negotiated ids.
        rtcInit.ordered = init.ordered;
        return new DataChannel(delegate.createDataChannel(label, rtcInit));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored and default offer options are sent, whereas Android's
        // library applies the given constraints.
        delegate.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(fromRtc(description));
            }

            @Override public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        delegate.setLocalDescription(toRtc(description), setObserver(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        delegate.setRemoteDescription(toRtc(description), setObserver(observer));
    }

    public SessionDescription getLocalDescription() {
        RTCSessionDescription description = delegate.getLocalDescription();
        return description == null ? null : fromRtc(description);
    }

    public void close() {
        delegate.close();
    }

    private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    private static RTCSessionDescription toRtc(SessionDescription description) {
        RTCSdpType type = description.type == SessionDescription.Type.PRANSWER
            ? RTCSdpType.PR_ANSWER : RTCSdpType.valueOf(description.type.name());
        return new RTCSessionDescription(type, description.description);
    }

    private static SessionDescription fromRtc(RTCSessionDescription description) {
        SessionDescription.Type type = description.sdpType == RTCSdpType.PR_ANSWER
            ? SessionDescription.Type.PRANSWER : SessionDescription.Type.valueOf(description.sdpType.name());
        return new SessionDescription(type, description.sdp);
    }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState state) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }
}
