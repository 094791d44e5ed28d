/*
 * Answers WebRTC offers from remote clients, keeping one PeerConnection per client id and, once
 * the client opens a data channel, a TcpBridge from that channel to the host and port given with
 * the offer. handleOffer first tears down any earlier session for the id, then builds the
 * connection and chains set-remote, create-answer and set-local before passing the answer to a
 * callback. Local ICE candidates go out through another callback, and addRemoteCandidate feeds
 * remote ones in. Callers and WebRTC observer callbacks share both maps, and closePeer is the one
 * place that removes entries from them.
 */
package dev.phonelink.agent

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

class WebRtcPhonePeer(context: Context) {
    private val factory: PeerConnectionFactory
    /**
     * Keyed by client id, and safe to reach from the WebRTC callback threads and from callers
     * alike.
     */
    private val peers = ConcurrentHashMap<String, PeerConnection>()
    private val bridges = ConcurrentHashMap<String, TcpBridge>()

    init {
        // The native WebRTC library is set up each time an instance is constructed, before the
        // factory below is built from it.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun handleOffer(
        clientId: String,
        description: SessionDescription,
        onLocalDescription: (SessionDescription) -> Unit,
        onLocalCandidate: (IceCandidate) -> Unit,
        targetHost: String,
        targetPort: Int,
        iceServers: List<IceServerInfo> = emptyList(),
        iceTransportPolicy: String = "all",
        onState: (String) -> Unit
    ) {
        // A new offer from the same client replaces any existing session.
        closePeer(clientId)

        // Matching ignores case, so "RELAY" also forces relay-only, while any other string, typos
        // included, falls back to all transports.
        val relayOnly = iceTransportPolicy.equals("relay", ignoreCase = true)
        // Only used for logging; every URL counts once, so two servers with three URLs and one URL
        // log 4.
        val configuredUrlCount = iceServers.sumOf { it.urls.size }
        Log.i(
            TAG,
            "Creating peer for $clientId transport=${if (relayOnly) "turn" else "p2p"} policy=$iceTransportPolicy iceServers=$configuredUrlCount"
        )
        val config = PeerConnection.RTCConfiguration(iceServers(iceServers)).apply {
            candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL
            // Gathering continues after the first round, so onIceCandidate can fire well after the
            // answer has been sent.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = if (relayOnly) {
                PeerConnection.IceTransportsType.RELAY
            } else {
                PeerConnection.IceTransportsType.ALL
            }
        }

        val peer = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {
                Log.d(TAG, "Peer $clientId signaling: $state")
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                Log.i(TAG, "Peer $clientId ICE connection: $state")
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                Log.d(TAG, "Peer $clientId ICE receiving: $receiving")
            }

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                Log.i(TAG, "Peer $clientId ICE gathering: $state")
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                Log.d(TAG, "Peer $clientId local ICE candidate: ${candidateSummary(candidate)}")
                onLocalCandidate(candidate)
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit

            override fun onDataChannel(channel: DataChannel) {
                Log.i(TAG, "DataChannel received for client $clientId state=${channel.state()}")
                // The bridge connects to the target given with this offer and is started at once.
                val bridge = TcpBridge(channel, targetHost, targetPort)
                bridges[clientId] = bridge
                bridge.start()
            }

            override fun onRenegotiationNeeded() = Unit
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                Log.i(TAG, "Peer $clientId state: $newState")
                onState(newState.name)
                // closePeer removes the entries before closing, so a CLOSED event raised by that
                // close finds nothing left and does not close twice.
                if (newState == PeerConnection.PeerConnectionState.FAILED ||
                    newState == PeerConnection.PeerConnectionState.CLOSED
                ) {
                    closePeer(clientId)
                }
            }
        }) ?: run {
            Log.e(TAG, "Failed to create PeerConnection for $clientId")
            // Nothing is stored and the description callback is never called, so the caller
            // receives no answer.
            return
        }

        // Stored before the remote description is applied, so candidates that arrive early through
        // addRemoteCandidate find the peer.
        peers[clientId] = peer
        Log.i(TAG, "Applying remote offer from client $clientId")
        // Only success callbacks are given, so onLocalDescription runs only after all three steps
        // succeed, with the answer that was set locally.
        peer.setRemoteDescription(SimpleSdpObserver(onSetSuccessCallback = {
            Log.i(TAG, "Remote offer set for client $clientId")
            peer.createAnswer(SimpleSdpObserver(onCreateSuccessCallback = { answer ->
                Log.i(TAG, "Created answer for client $clientId")
                peer.setLocalDescription(SimpleSdpObserver(onSetSuccessCallback = {
                    Log.i(TAG, "Local answer set for client $clientId")
                    onLocalDescription(answer)
                }), answer)
            }), MediaConstraints())
        }), description)
    }

    fun addRemoteCandidate(clientId: String, candidate: IceCandidate) {
        Log.d(TAG, "Peer $clientId remote ICE candidate: ${candidateSummary(candidate)}")
        // A candidate for an unknown or already closed client is logged and dropped.
        peers[clientId]?.addIceCandidate(candidate) ?: Log.w(TAG, "No peer for remote ICE candidate from $clientId")
    }

    fun closePeer(clientId: String) {
        // The bridge is closed before its peer connection is closed and disposed.
        bridges.remove(clientId)?.close()
        peers.remove(clientId)?.let {
            it.close()
            it.dispose()
        }
    }

    fun close() {
        // The keys are copied first because closePeer removes entries while the loop runs.
        peers.keys.toList().forEach { closePeer(it) }
        factory.dispose()
    }

    /**
     * Every URL of a configured server becomes its own IceServer carrying that server's
     * credentials.
     */
    private fun iceServers(configs: List<IceServerInfo>): List<PeerConnection.IceServer> {
        if (configs.isNotEmpty()) {
            return configs.flatMap { server ->
                server.urls.map { url ->
                    PeerConnection.IceServer.builder(url).apply {
                        // Username and password are set only when present, so STUN entries without
                        // credentials stay plain.
                        server.username?.let(::setUsername)
                        server.credential?.let(::setPassword)
                    }.createIceServer()
                }
            }
        }

        // No servers configured: fall back to public STUN servers.
        return listOf(
            "stun:stun.cloudflare.com:3478",
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
            "stun:stun2.l.google.com:19302",
            "stun:stun3.l.google.com:19302",
            "stun:stun4.l.google.com:19302"
        ).map { url ->
            PeerConnection.IceServer.builder(url).createIceServer()
        }
    }

    companion object {
        private const val TAG = "WebRtcPhonePeer"

        fun candidateSummary(candidate: IceCandidate): String {
            val type = Regex(" typ ([a-zA-Z0-9]+)")
                .find(candidate.sdp)
                ?.groupValues
                ?.getOrNull(1)
                ?: "unknown"
            val endpoint = Regex("""candidate:\S+\s+\d+\s+\S+\s+\d+\s+(\S+)\s+(\d+)""")
                .find(candidate.sdp)
                ?.let { "${it.groupValues[1]}:${it.groupValues[2]}" }
                ?: "unknown"
            return "mid=${candidate.sdpMid} type=$type endpoint=$endpoint"
        }
    }
}
