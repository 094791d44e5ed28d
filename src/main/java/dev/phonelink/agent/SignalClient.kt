/*
 * Connects the phone to a signaling server over an OkHttp WebSocket, turns each incoming text or
 * binary frame into a SignalMessage for the caller, and sends JSON messages and binary relay
 * frames addressed to a target client. The caller must call connect first. Its listener sets the
 * connected flag, seeds lastPongAt and starts a scheduled heartbeat when the socket opens, and
 * stops the heartbeat on failure or close. Every received frame refreshes lastPongAt, and both the
 * heartbeat and isStale measure against that value. close clears the socket and shuts down both
 * the heartbeat executor and OkHttp's dispatcher executor.
 */
package dev.phonelink.agent

import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class SignalClient(private val server: String, private val deviceId: String) {
    /**
     * OkHttp sends protocol-level ping frames every 15 s and fails the socket if no pong comes
     * back. This runs on its own, apart from the JSON "ping" heartbeat below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    /**
     * Volatile because the OkHttp listener thread, the heartbeat thread and caller threads all
     * write or read it.
     */
    @Volatile private var connected = false
    private val heartbeatExecutor = Executors.newSingleThreadScheduledExecutor()
    private var heartbeatFuture: ScheduledFuture<*>? = null
    /**
     * Holds the time in milliseconds of the last frame received of any type, not only pong
     * replies. Zero means the socket has never opened, and isStale treats that as not stale.
     */
    @Volatile private var lastPongAt = 0L
    /**
     * Set by connect and cleared by close. Every send method returns false while it is null.
     */
    private var socket: WebSocket? = null

    /**
     * The listener callbacks run on OkHttp's reader thread, so onMessage, onOpen, onFailure and
     * onClosed are invoked there and not on the caller's thread.
     */
    fun connect(onMessage: (SignalMessage) -> Unit, onOpen: () -> Unit, onFailure: (Throwable) -> Unit, onClosed: (Int, String) -> Unit) {
        val request = Request.Builder().url(signalUrl()).build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "signal open deviceId=$deviceId")
                connected = true
                // Seeding the time on open makes the first heartbeat check measure from the open.
                // If lastPongAt were still 0, the elapsed time would be huge and the first
                // heartbeat would close the socket at once.
                lastPongAt = System.currentTimeMillis()
                startHeartbeat(webSocket)
                onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    lastPongAt = System.currentTimeMillis()
                    // Only text under 1024 chars is logged in full. Longer frames log just their
                    // length.
                    if (text.length < 1024) Log.d(TAG, "signal message $text") else Log.d(TAG, "signal message ${text.length} chars")
                    // Exceptions from parsing, such as a missing required field, and from the
                    // caller's callback are caught and logged here, so one bad frame is dropped
                    // while the socket keeps running.
                    parseMessage(text)?.let(onMessage)
                } catch (error: Exception) {
                    Log.e(TAG, "signal message handling failed", error)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    lastPongAt = System.currentTimeMillis()
                    // A null decode result means the frame is invalid. It is logged and dropped
                    // without reaching the callback.
                    val frame = RelayBinaryFrame.decode(bytes)
                    if (frame == null) {
                        Log.w(TAG, "ignoring invalid binary signal frame bytes=${bytes.size}")
                        return
                    }
                    // Binary relay frames deliver raw bytes in payloadBytes with payload null,
                    // while text relay_data messages fill payload with a string instead.
                    onMessage(
                        SignalMessage.RelayFrame(
                            type = frame.type,
                            streamId = frame.streamId,
                            payload = null,
                            payloadBytes = frame.payload,
                            message = frame.message,
                            fromClientId = frame.clientId
                        )
                    )
                } catch (error: Exception) {
                    Log.e(TAG, "binary signal message handling failed", error)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected = false
                stopHeartbeat()
                Log.e(TAG, "signal failure", t)
                // When an HTTP response exists, for example a failed upgrade, the error becomes an
                // IOException whose message appends the status, e.g. "...; response=401
                // Unauthorized". Only t's message is carried into that wrapper.
                onFailure(
                    response?.let {
                        IOException("${t.message}; response=${it.code} ${it.message}")
                    } ?: t
                )
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connected = false
                stopHeartbeat()
                Log.i(TAG, "signal closed code=$code reason=$reason")
                onClosed(code, reason)
            }
        })
    }

    /**
     * Adds targetClientId to the caller's own JSONObject before serializing. The result is false
     * when there is no socket or when OkHttp refuses to queue the text, such as when the socket is
     * closing or its outgoing buffer is full.
     */
    fun send(json: JSONObject, targetClientId: String): Boolean {
        json.put("targetClientId", targetClientId)
        return socket?.send(json.toString()) ?: false
    }

    /**
     * The default empty payload and null message let callers send frames that carry no data.
     */
    fun sendRelayFrame(type: String, streamId: Int, targetClientId: String, payload: ByteArray = ByteArray(0), message: String? = null): Boolean {
        val frame = RelayBinaryFrame.encode(type, streamId, targetClientId, payload, message)
        return socket?.send(frame) ?: false
    }

    /**
     * Gives the bytes queued by OkHttp but not yet written, or 0 when there is no socket.
     */
    fun queueSize(): Long = socket?.queueSize() ?: 0

    /**
     * Both conditions are required. The heartbeat timeout clears the flag before the socket's
     * close completes, so isOpen turns false at once.
     */
    fun isOpen(): Boolean = connected && socket != null

    /**
     * Sends the same JSON ping the heartbeat uses, outside its schedule.
     */
    fun sendPing(): Boolean = socket?.send(JSONObject().put("type", "ping").toString()) ?: false

    /**
     * Example: with lastPongAt=1000, now=46000 and timeoutMs=30000, elapsed is 45000 > 30000, so
     * the result is true. It stays false until a socket has opened.
     */
    fun isStale(timeoutMs: Long): Boolean = lastPongAt > 0 && System.currentTimeMillis() - lastPongAt > timeoutMs

    /**
     * Clears the flag first so isOpen turns false immediately, and cancels the heartbeat before
     * closing with normal-closure code 1000. The executors are shut down last, and dispatcher
     * shutdown lets running calls finish while refusing new ones.
     */
    fun close() {
        connected = false
        stopHeartbeat()
        socket?.close(1000, "service stopped")
        socket = null
        heartbeatExecutor.shutdownNow()
        client.dispatcher.executorService.shutdown()
    }

    /**
     * One trailing slash is removed so the path does not double up. Example: server "S/" with
     * deviceId "D" gives "S/ws?deviceId=D&role=phone". deviceId is appended as given, without
     * encoding.
     */
    private fun signalUrl(): String = server.removeSuffix("/") + "/ws?deviceId=" + deviceId + "&role=phone"

    private fun startHeartbeat(webSocket: WebSocket) {
        // Cancels any earlier schedule so a second open does not run two heartbeats. The first
        // tick comes one interval after open, and later ticks come 10 s after the previous one
        // ends.
        stopHeartbeat()
        heartbeatFuture = heartbeatExecutor.scheduleWithFixedDelay({ sendHeartbeat(webSocket) }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * With a 10 s interval and a 30 s timeout, a socket whose last frame arrived at t=0 passes the
     * checks at about 10, 20 and 30 s and is closed at about 40 s, when elapsed exceeds 30000. The
     * Boolean result is ignored by the scheduler.
     */
    private fun sendHeartbeat(webSocket: WebSocket): Boolean {
        return try {
            val elapsed = System.currentTimeMillis() - lastPongAt
            if (elapsed > HEARTBEAT_TIMEOUT_MS) {
                Log.w(TAG, "signal heartbeat timeout elapsed=${elapsed}ms")
                connected = false
                // Returning false does not cancel the schedule. The heartbeat stops when the
                // resulting onClosed or onFailure callback calls stopHeartbeat. Code 4002 falls in
                // the application-defined 4000-4999 range.
                webSocket.close(4002, "ping timeout")
                return false
            }
            val sent = webSocket.send(JSONObject().put("type", "ping").toString())
            if (!sent) {
                Log.w(TAG, "signal ping could not be queued")
                connected = false
                webSocket.close(4002, "ping send failed")
            }
            sent
        } catch (error: Exception) {
            Log.e(TAG, "signal heartbeat failed", error)
            webSocket.close(4002, "ping failed")
            false
        }
    }

    private fun stopHeartbeat() {
        // Passing false lets a heartbeat that is already running finish instead of interrupting
        // it.
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
    }

    /**
     * Dispatches on "type". Required fields are read with get* calls, which throw a JSONException
     * and drop the whole message. Optional fields use opt* calls with defaults. Unknown types
     * become Info carrying the type string.
     */
    private fun parseMessage(text: String): SignalMessage {
        val json = JSONObject(text)
        // A message without a clientId gets an empty string as its source.
        val sourceClientId = json.optString("clientId", "")
        return when (val type = json.optString("type")) {
            "relay_open", "relay_close" -> SignalMessage.RelayFrame(type, json.getInt("streamId"), null, null, null, sourceClientId)
            "relay_data" -> SignalMessage.RelayFrame(type, json.getInt("streamId"), json.getString("payload"), null, null, sourceClientId)
            "relay_error" -> SignalMessage.RelayFrame(type, json.getInt("streamId"), null, null, json.optString("message", "relay error"), sourceClientId)
            "offer", "answer" -> SignalMessage.Description(
                SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")),
                sourceClientId,
                parseIceServers(json.optJSONArray("iceServers")),
                json.optString("iceTransportPolicy", "all").lowercase(Locale.ROOT)
            )
            "ice_candidate" -> {
                val candidate = json.getJSONObject("candidate")
                // The m-line index is always passed as 0, and only "mid" identifies the media
                // section.
                SignalMessage.Candidate(IceCandidate(candidate.getString("mid"), 0, candidate.getString("candidate")), sourceClientId)
            }
            "client_list" -> {
                // A missing clients array yields an empty list. An entry without clientId throws,
                // and the whole list is dropped.
                val array = json.optJSONArray("clients")
                val clients = mutableListOf<ClientInfo>()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        clients.add(ClientInfo(
                            clientId = item.getString("clientId"),
                            label = item.optString("label", "Unknown"),
                            online = item.optBoolean("online", false),
                            connectedAt = item.optLong("connectedAt", 0L)
                        ))
                    }
                }
                SignalMessage.ClientList(clients)
            }
            "peer_joined" -> SignalMessage.PeerJoined(json.optString("role", "cli"), json.optString("clientId", ""))
            "peer_left" -> SignalMessage.PeerLeft(json.optString("role", "cli"), json.optString("clientId", ""))
            "project_list" -> {
                // A missing projects array is treated as empty. Each project must have an id, or
                // the message is dropped.
                val array = json.optJSONArray("projects") ?: JSONArray()
                val projects = mutableListOf<ProjectInfo>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    projects.add(
                        ProjectInfo(
                            id = item.getString("id"),
                            name = item.optString("name", "Android 项目"),
                            root = item.optString("root", ""),
                            type = item.optString("type", "android-gradle"),
                            module = item.optString("module", "app"),
                            variant = item.optString("variant", "debug"),
                            available = item.optBoolean("available", true)
                        )
                    )
                }
                SignalMessage.ProjectList(json.optString("requestId", ""), projects, sourceClientId)
            }
            "project_browse_result" -> {
                val array = json.optJSONArray("entries") ?: JSONArray()
                val entries = mutableListOf<DirectoryEntry>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    entries.add(
                        DirectoryEntry(
                            name = item.optString("name", "文件夹"),
                            path = item.optString("path", ""),
                            kind = item.optString("kind", "folder"),
                            readable = item.optBoolean("readable", true),
                            projectHint = item.optBoolean("projectHint", false)
                        )
                    )
                }
                SignalMessage.ProjectBrowseResult(
                    requestId = json.optString("requestId", ""),
                    path = json.optString("path", ""),
                    parentPath = json.optString("parentPath", ""),
                    entries = entries,
                    truncated = json.optBoolean("truncated", false),
                    error = json.optString("error", ""),
                    fromClientId = sourceClientId
                )
            }
            "direct_probe" -> SignalMessage.DirectProbe(sourceClientId)
            "direct_stop" -> SignalMessage.DirectStop(sourceClientId)
            "project_add_result" -> {
                // A missing or non-object project gives a null project. The status defaults to
                // "error".
                val item = json.optJSONObject("project")
                val project = if (item != null) ProjectInfo(
                    id = item.getString("id"),
                    name = item.optString("name", "Android 项目"),
                    root = item.optString("root", ""),
                    type = item.optString("type", "android-gradle"),
                    module = item.optString("module", "app"),
                    variant = item.optString("variant", "debug"),
                    available = item.optBoolean("available", true)
                ) else null
                SignalMessage.ProjectAddResult(json.optString("requestId", ""), json.optString("status", "error"), json.optString("message", ""), project, sourceClientId)
            }
            "project_run_status" -> SignalMessage.ProjectRunStatus(
                requestId = json.optString("requestId", ""),
                projectId = json.optString("projectId", ""),
                status = json.optString("status", "running"),
                stage = json.optString("stage", "working"),
                message = json.optString("message", ""),
                progress = json.optInt("progress", 0).coerceIn(0, 100),
                fromClientId = sourceClientId
            )
            "activity" -> SignalMessage.Activity(
                activity = json.optString("activity", "busy"),
                message = json.optString("message", ""),
                progress = if (json.has("progress")) json.optInt("progress", -1) else -1,
                fromClientId = sourceClientId
            )
            "file_offer" -> SignalMessage.FileOffer(
                requestId = json.optString("requestId", ""),
                fileId = json.optString("fileId", ""),
                streamId = json.optInt("streamId", 0),
                name = json.optString("name", "payload.bin"),
                size = json.optLong("size", 0),
                sha256 = json.optString("sha256", ""),
                purpose = json.optString("purpose", ""),
                chunkSize = json.optInt("chunkSize", 0),
                fromClientId = sourceClientId
            )
            "file_cancel" -> SignalMessage.FileCancel(
                requestId = json.optString("requestId", ""),
                fileId = json.optString("fileId", ""),
                streamId = json.optInt("streamId", 0),
                fromClientId = sourceClientId
            )
            else -> SignalMessage.Info(type)
        }
    }

    /**
     * Entries that are not objects are skipped, and "urls" may be a single string or an array.
     * Each URL is trimmed and kept only if it starts with stun:, turn: or turns:. For example,
     * ["stun:a", " http:x ", "turns:b"] keeps stun:a and turns:b. A server left with no URLs is
     * dropped, and blank username or credential values become null.
     */
    private fun parseIceServers(array: JSONArray?): List<IceServerInfo> {
        if (array == null) return emptyList()
        val servers = mutableListOf<IceServerInfo>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val urls = mutableListOf<String>()
            when (val value = item.opt("urls")) {
                is JSONArray -> {
                    for (j in 0 until value.length()) {
                        value.optString(j, "").trim().takeIf {
                            it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:")
                        }?.let(urls::add)
                    }
                }
                is String -> value.trim().takeIf {
                    it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:")
                }?.let(urls::add)
            }
            if (urls.isNotEmpty()) {
                servers.add(IceServerInfo(
                    urls = urls,
                    username = item.optString("username", "").takeIf { it.isNotBlank() },
                    credential = item.optString("credential", "").takeIf { it.isNotBlank() }
                ))
            }
        }
        return servers
    }

    companion object {
        private const val TAG = "PhoneLinkSignal"
        /**
         * Together these values let about three heartbeat intervals pass without any received
         * frame before the socket is closed.
         */
        private const val HEARTBEAT_INTERVAL_MS = 10_000L
        private const val HEARTBEAT_TIMEOUT_MS = 30_000L
    }
}
