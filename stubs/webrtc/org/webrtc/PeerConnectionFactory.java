// Stand-in for Android's org.webrtc.PeerConnectionFactory, handing on to webrtc-java's factory with
// a headless audio module (the agent carries data channels only).
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    private InitializationOptions() {}

    /**
     * The context is ignored in this stub, while Android's builder keeps it for native setup.
     */
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      /**
       * The flag is ignored here, while Android's builder uses it to turn on WebRTC's internal
       * tracer.
       */
      public Builder setEnableInternalTracer(boolean enable) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  /** webrtc-java loads its native library with its first class; nothing else to set up. */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  private final dev.onvoid.webrtc.PeerConnectionFactory factory =
      new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    RTCConfiguration nativeConfig = new RTCConfiguration();
    nativeConfig.iceServers.addAll(PeerConnection.toNative(config.iceServers));
    nativeConfig.iceTransportPolicy = config.iceTransportsType == PeerConnection.IceTransportsType.NOHOST
        ? RTCIceTransportPolicy.NO_HOST
        : RTCIceTransportPolicy.valueOf(config.iceTransportsType.name());
    RTCPeerConnection connection = factory.createPeerConnection(nativeConfig, new PeerConnectionObserver() {
      @Override
      public void onSignalingChange(RTCSignalingState state) {
        String name = state.name().replace("PR_ANSWER", "PRANSWER");
        observer.onSignalingChange(PeerConnection.SignalingState.valueOf(name));
      }

      @Override
      public void onIceConnectionChange(RTCIceConnectionState state) {
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name()));
      }

      @Override
      public void onIceConnectionReceivingChange(boolean receiving) {
        observer.onIceConnectionReceivingChange(receiving);
      }

      @Override
      public void onIceGatheringChange(RTCIceGatheringState state) {
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name()));
      }

      @Override
      public void onIceCandidate(RTCIceCandidate candidate) {
        observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
      }

      @Override
      public void onDataChannel(RTCDataChannel channel) {
        observer.onDataChannel(new DataChannel(channel));
      }

      @Override
      public void onRenegotiationNeeded() {
        observer.onRenegotiationNeeded();
      }

      @Override
      public void onConnectionChange(RTCPeerConnectionState state) {
        observer.onConnectionChange(PeerConnection.PeerConnectionState.valueOf(state.name()));
      }
    });
    return connection == null ? null : new PeerConnection(connection);
  }

  public void dispose() {
    factory.dispose();
  }
}
