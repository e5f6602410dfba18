// Stand-in for Android's WebRTC (org.webrtc), which runs only on Android: the members the app calls,
// handing on to the served webrtc-java (dev.onvoid.webrtc) so that real data channels open on the JVM.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

/**
 * Wraps a webrtc-java channel behind org.webrtc's DataChannel calls, rewrapping each buffer's data
 * and binary flag, and mapping states by enum name.
 */
public class DataChannel {
    private final RTCDataChannel delegate;

    DataChannel(RTCDataChannel delegate) {
        this.delegate = delegate;
    }

    public void registerObserver(Observer observer) {
        delegate.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override public void onStateChange() {
                observer.onStateChange();
            }

            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public State state() {
        return State.valueOf(delegate.getState().name());
    }

    public boolean send(Buffer buffer) {
        try {
            delegate.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        delegate.close();
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        /**
         * Only ordering is offered in this stub; Android's Init also carries fields such as
         * maxRetransmits, protocol, negotiated and id.
         */
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }
}
