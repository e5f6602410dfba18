// Stand-in for Android's WebRTC (org.webrtc), which runs only on Android: the members the app calls,
// handing on to the served webrtc-java (dev.onvoid.webrtc) so that real data channels open on the JVM.
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;
import java.util.ArrayList;

public class PeerConnectionFactory {
    private static dev.onvoid.webrtc.PeerConnectionFactory shared;

    private final dev.onvoid.webrtc.PeerConnectionFactory delegate;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory delegate) {
        this.delegate = delegate;
    }

    /** Nothing global to set up: the native library loads with the first factory. */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        // Only the ICE servers are copied; sdpSemantics is dropped, whereas Android's library
        // applies it.
        dev.onvoid.webrtc.RTCConfiguration rtc = new dev.onvoid.webrtc.RTCConfiguration();
        rtc.iceServers = new ArrayList<>();
        for (PeerConnection.IceServer server : config.iceServers) {
            RTCIceServer ice = new RTCIceServer();
            ice.urls = server.urls;
            ice.username = server.username;
            ice.password = server.password;
            rtc.iceServers.add(ice);
        }
        return new PeerConnection(delegate.createPeerConnection(rtc, new PeerConnectionObserver() {
            // The app's observer never hears of candidates here, unlike Android's library, which
            // reports each one gathered.
            @Override public void onIceCandidate(RTCIceCandidate candidate) {}

            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name()));
            }

            @Override public void onConnectionChange(RTCPeerConnectionState state) {
                observer.onConnectionChange(PeerConnection.PeerConnectionState.valueOf(state.name()));
            }

            @Override public void onDataChannel(RTCDataChannel channel) {
                observer.onDataChannel(new DataChannel(channel));
            }
        }));
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            synchronized (PeerConnectionFactory.class) {
                // Every built factory wraps one shared native factory with dummy audio, whereas
                // Android's library makes a new one per build.
                if (shared == null) {
                    shared = new dev.onvoid.webrtc.PeerConnectionFactory(new AudioDeviceModule(AudioLayer.kDummyAudio));
                }
                return new PeerConnectionFactory(shared);
            }
        }
    }
}
