// Stand-in for Android's WebRTC (org.webrtc), which runs only on Android: the members the app calls,
// handing on to the served webrtc-java (dev.onvoid.webrtc) so that real data channels open on the JVM.
package org.webrtc;

public class IceCandidate {}
