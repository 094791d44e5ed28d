// Stand-in for Android's org.webrtc.PeerConnection, handing on to webrtc-java's RTCPeerConnection.
// Only the members the agent calls; policies without a webrtc-java counterpart are kept but unused.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum CandidateNetworkPolicy { ALL, LOW_COST }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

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

    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

    default void onConnectionChange(PeerConnectionState newState) {}
  }

  public static class IceServer {
    final String url;
    final String username;
    final String password;

    private IceServer(String url, String username, String password) {
      this.url = url;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      private Builder(String url) {
        this.url = url;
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
        return new IceServer(url, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private final RTCPeerConnection connection;

  PeerConnection(RTCPeerConnection connection) {
    this.connection = connection;
  }

  public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
    connection.setRemoteDescription(toNative(description), setObserver(observer));
  }

  public void setLocalDescription(SdpObserver observer, SessionDescription description) {
    connection.setLocalDescription(toNative(description), setObserver(observer));
  }

  /**
   * The constraints are ignored here, while Android passes them to the native createAnswer.
   */
  public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
    connection.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
      @Override
      public void onSuccess(RTCSessionDescription description) {
        observer.onCreateSuccess(new SessionDescription(
            SessionDescription.Type.valueOf(description.sdpType == RTCSdpType.PR_ANSWER ? "PRANSWER" : description.sdpType.name()),
            description.sdp));
      }

      @Override
      public void onFailure(String error) {
        observer.onCreateFailure(error);
      }
    });
  }

  /**
   * Always true in this stub, whatever webrtc-java makes of the candidate; Android returns whether
   * the native call accepted it.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
    return true;
  }

  public void close() {
    connection.close();
  }

  /** webrtc-java releases the connection in close(); nothing is left to free. */
  public void dispose() {}

  static List<dev.onvoid.webrtc.RTCIceServer> toNative(List<IceServer> servers) {
    List<dev.onvoid.webrtc.RTCIceServer> result = new ArrayList<>();
    for (IceServer server : servers) {
      dev.onvoid.webrtc.RTCIceServer nativeServer = new dev.onvoid.webrtc.RTCIceServer();
      nativeServer.urls.add(server.url);
      nativeServer.username = server.username;
      nativeServer.password = server.password;
      result.add(nativeServer);
    }
    return result;
  }

  private static RTCSessionDescription toNative(SessionDescription description) {
    RTCSdpType type = description.type == SessionDescription.Type.PRANSWER
        ? RTCSdpType.PR_ANSWER
        : RTCSdpType.valueOf(description.type.name());
    return new RTCSessionDescription(type, description.description);
  }

  private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
    return new SetSessionDescriptionObserver() {
      @Override
      public void onSuccess() {
        observer.onSetSuccess();
      }

      @Override
      public void onFailure(String error) {
        observer.onSetFailure(error);
      }
    };
  }
}
