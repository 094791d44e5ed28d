package dev.phonelink.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.SessionDescription

/**
 * One signalling session of the phone: it holds the [SignalClient] link and hands each message to
 * the transport that serves it (WebRTC, the signal relay, the direct TCP link or file transfers).
 * Callbacks run on the main looper, as the service expects.
 */
class PhoneLinkSession(
    private val context: Context,
    private val deviceId: String,
    private val server: String,
    private val targetHost: String,
    private val targetPort: Int,
    private val onStatus: (String) -> Unit,
    private val onClientUpdate: (String) -> Unit,
    private val onActivityUpdate: (String, String, Int) -> Unit,
    private val onClientsUpdate: (List<ClientInfo>) -> Unit,
    private val onProjectsUpdate: (String, String, List<ProjectInfo>) -> Unit,
    private val onProjectRunStatus: (SignalMessage.ProjectRunStatus) -> Unit,
    private val onProjectBrowseResult: (SignalMessage.ProjectBrowseResult) -> Unit,
    private val onProjectAddResult: (SignalMessage.ProjectAddResult) -> Unit,
    private val onConnectionLost: (String) -> Unit,
) {
    /**
     * Every UI-facing callback goes through post() onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val signal = SignalClient(server, deviceId)
    /**
     * Once this is set, incoming messages, keepAlive and posted callbacks all do nothing.
     */
    private val closed = AtomicBoolean(false)
    /**
     * It ensures reportLost reaches onConnectionLost at most once per session, because it is never
     * reset.
     */
    private val lost = AtomicBoolean(false)
    /**
     * There is one relay bridge per client id, kept until that PC leaves or the session closes.
     */
    private val relayBridges = ConcurrentHashMap<String, RelayTcpBridge>()
    /**
     * These are the clients already announced as "Relay connected", so the activity is posted once
     * per client until it leaves.
     */
    private val relayOpened = ConcurrentHashMap.newKeySet<String>()
    private val files = IncomingFileTransfers(
        context,
        send = { json, clientId -> signal.send(json, clientId) },
        onActivity = { phase, detail, progress -> post { onActivityUpdate(phase, detail, progress) } }
    )
    /**
     * webRtc and direct are read and replaced only under synchronized(this).
     */
    private var webRtc: WebRtcPhonePeer? = null
    private var direct: DirectTcpBridge? = null

    fun start() {
        Log.i(TAG, "session start deviceId=$deviceId server=$server")
        // Both a failure and a close become reportLost, which reports the first one only.
        signal.connect(
            onMessage = { handleMessage(it) },
            onOpen = { post { onStatus("Online — waiting for PC") } },
            onFailure = { reportLost("signal failure: ${it.message}") },
            onClosed = { code, reason -> reportLost("signal closed $code $reason") }
        )
    }

    /** Called by the service's watchdog: a stale link counts as lost, an open one is pinged. */
    fun keepAlive() {
        if (closed.get()) return
        // Staleness is checked before pinging, so a link that is silent for 45 s is reported lost
        // rather than pinged again.
        if (signal.isStale(STALE_TIMEOUT_MS)) {
            reportLost("signal stale")
        } else if (signal.isOpen()) {
            signal.sendPing()
        }
    }

    fun close() {
        // Only the first call continues, so close can be called more than once.
        if (!closed.compareAndSet(false, true)) return
        // Because closed is already true, any onClosed this triggers returns in reportLost without
        // reporting a loss.
        signal.close()
        synchronized(this) {
            webRtc?.close()
            webRtc = null
            direct?.close()
            direct = null
        }
        // The relay bridges live in a concurrent map, so they are closed outside the lock.
        relayBridges.values.forEach { it.close() }
        relayBridges.clear()
        files.close()
    }

    fun requestProjects(clientId: String, requestId: String) {
        signal.send(request("project_list_request", requestId), clientId)
    }

    fun browseProjects(clientId: String, requestId: String, path: String) {
        signal.send(request("project_browse", requestId).put("path", path), clientId)
    }

    fun addProject(clientId: String, requestId: String, path: String) {
        signal.send(request("project_add", requestId).put("path", path), clientId)
    }

    fun runProject(clientId: String, requestId: String, projectId: String) {
        signal.send(request("project_run", requestId).put("projectId", projectId), clientId)
    }

    fun requestProjectStatus(clientId: String, requestId: String, projectId: String) {
        signal.send(request("project_status_request", requestId).put("projectId", projectId), clientId)
    }

    fun cancelProject(clientId: String, requestId: String) {
        signal.send(request("project_cancel", requestId), clientId)
    }

    private fun handleMessage(message: SignalMessage) {
        // Messages that arrive after close are dropped.
        if (closed.get()) return
        when (message) {
            is SignalMessage.Description -> handleDescription(message)
            is SignalMessage.Candidate -> synchronized(this) {
                // Candidates that arrive before any offer has created webRtc are dropped.
                webRtc?.addRemoteCandidate(message.fromClientId, message.candidate)
            }
            is SignalMessage.RelayFrame -> handleRelayFrame(message)
            is SignalMessage.FileOffer -> files.start(message)
            is SignalMessage.FileCancel -> files.cancel(message.fromClientId, message.streamId, message.requestId, message.fileId)
            is SignalMessage.DirectProbe -> startDirect(message.fromClientId)
            is SignalMessage.DirectStop -> synchronized(this) {
                // A later DirectProbe builds a new bridge, because this one is discarded.
                direct?.close()
                direct = null
            }
            is SignalMessage.ClientList -> post { onClientsUpdate(message.clients) }
            is SignalMessage.PeerJoined -> post { onClientUpdate(message.clientId) }
            is SignalMessage.PeerLeft -> {
                // Clearing relayOpened too means a PC that comes back is announced as
                // relay-connected again.
                synchronized(this) { webRtc?.closePeer(message.clientId) }
                relayBridges.remove(message.clientId)?.close()
                relayOpened.remove(message.clientId)
            }
            is SignalMessage.ProjectList -> post { onProjectsUpdate(message.fromClientId, message.requestId, message.projects) }
            is SignalMessage.ProjectBrowseResult -> post { onProjectBrowseResult(message) }
            is SignalMessage.ProjectAddResult -> post { onProjectAddResult(message) }
            is SignalMessage.ProjectRunStatus -> post { onProjectRunStatus(message) }
            is SignalMessage.Activity -> post { onActivityUpdate(message.activity, message.message, message.progress) }
            is SignalMessage.Info -> Log.d(TAG, "signal info ${message.type}")
        }
    }

    private fun handleDescription(message: SignalMessage.Description) {
        // Only offers are handled; the phone answers and never offers.
        if (message.description.type != SessionDescription.Type.OFFER) return
        val clientId = message.fromClientId
        // This only picks the label for CONNECTED: "TURN connected" when relay-only, "P2P
        // connected" otherwise.
        val relayOnly = message.iceTransportPolicy.equals("relay", ignoreCase = true)
        synchronized(this) {
            // One peer object serves every client and is created on the first offer.
            val peer = webRtc ?: WebRtcPhonePeer(context).also { webRtc = it }
            peer.handleOffer(
                clientId = clientId,
                description = message.description,
                onLocalDescription = { answer ->
                    signal.send(JSONObject().put("type", "answer").put("sdp", answer.description), clientId)
                },
                onLocalCandidate = { candidate ->
                    val payload = JSONObject().put("candidate", candidate.sdp).put("mid", candidate.sdpMid)
                    signal.send(JSONObject().put("type", "ice_candidate").put("candidate", payload), clientId)
                },
                targetHost = targetHost,
                targetPort = targetPort,
                iceServers = message.iceServers,
                iceTransportPolicy = message.iceTransportPolicy,
                onState = { state -> onPeerState(state, relayOnly) }
            )
        }
    }

    private fun onPeerState(state: String, relayOnly: Boolean) {
        // Unknown states post nothing, and -1 stands for no progress value.
        val (activity, text) = when (state) {
            "CONNECTING" -> "p2p_connecting" to "P2P connecting"
            "CONNECTED" -> if (relayOnly) "transport_turn" to "TURN connected" else "transport_p2p" to "P2P connected"
            "FAILED" -> "p2p_failed" to "P2P failed"
            "DISCONNECTED", "CLOSED" -> "transport_disconnected" to "P2P disconnected"
            else -> return
        }
        post { onActivityUpdate(activity, text, -1) }
    }

    private fun handleRelayFrame(frame: SignalMessage.RelayFrame) {
        // File chunks never reach the relay bridges; a missing payload is passed on as zero bytes.
        if (frame.type == "file_chunk") {
            files.handleChunk(frame.fromClientId, frame.streamId, frame.payloadBytes ?: ByteArray(0))
            return
        }
        val clientId = frame.fromClientId
        // The bridge is created on a client's first non-file frame of any type, not only
        // relay_open; it reports backed up once the signal queue is above 1024 × 1024 = 1,048,576.
        val bridge = relayBridges.computeIfAbsent(clientId) {
            RelayTcpBridge(
                targetClientId = clientId,
                targetHost = targetHost,
                targetPort = targetPort,
                send = { json, target -> signal.send(json, target) },
                sendBinary = { type, streamId, payload, text, target -> signal.sendRelayFrame(type, streamId, target, payload, text) },
                isBackedUp = { signal.queueSize() > RELAY_QUEUE_HIGH_WATERMARK }
            )
        }
        // add() is false for a client already present, so only the first relay_open posts the
        // activity.
        if (frame.type == "relay_open" && relayOpened.add(clientId)) {
            post { onActivityUpdate("transport_relay", "Relay connected", -1) }
        }
        bridge.handle(frame)
    }

    private fun startDirect(clientId: String) {
        // An existing bridge is started again and reused; if start throws, the PC gets no
        // direct_candidates at all.
        val info = try {
            synchronized(this) {
                (direct ?: DirectTcpBridge(targetHost, targetPort).also { direct = it }).start()
            }
        } catch (error: Exception) {
            Log.e(TAG, "direct bridge failed to start", error)
            return
        }
        val candidates = JSONArray()
        info.candidates.forEach {
            candidates.put(
                JSONObject()
                    .put("address", it.address)
                    .put("port", it.port)
                    .put("family", it.family)
                    .put("interfaceName", it.interfaceName)
                    .put("privateAddress", it.privateAddress)
                    .put("vpn", it.vpn)
            )
        }
        // The candidates go only to the PC that sent the probe.
        signal.send(
            JSONObject()
                .put("type", "direct_candidates")
                .put("port", info.port)
                .put("token", info.token)
                .put("candidates", candidates),
            clientId
        )
    }

    private fun reportLost(reason: String) {
        // A loss after close, or any loss after the first, is ignored.
        if (closed.get() || !lost.compareAndSet(false, true)) return
        Log.w(TAG, "connection lost: $reason")
        post { onConnectionLost(reason) }
    }

    private fun request(type: String, requestId: String) = JSONObject().put("type", type).put("requestId", requestId)

    private fun post(block: () -> Unit) {
        // closed is checked when the block runs, so callbacks queued before close are dropped as
        // well.
        mainHandler.post { if (!closed.get()) block() }
    }

    companion object {
        private const val TAG = "PhoneLinkSession"
        /**
         * 45 000 ms is 45 s without traffic before keepAlive treats the link as lost.
         */
        private const val STALE_TIMEOUT_MS = 45_000L
        private const val RELAY_QUEUE_HIGH_WATERMARK = 1024L * 1024L
    }
}
