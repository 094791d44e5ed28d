// Stand-in for the signal server that the phone agent and its PCs meet at; not part of the app.
// It pairs one phone (/ws?deviceId=D&role=phone) with its PCs (/ws?deviceId=D&role=cli&clientId=C&label=L)
// and forwards their messages, on Java-WebSocket. Start it with the README's command.
package dev.phonelink.signal

import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_PORT = 8787

class SignalServer(port: Int = DEFAULT_PORT) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private class Peer(val deviceId: String, val role: String, val clientId: String, val label: String, val connectedAt: Long)

    private val phones = ConcurrentHashMap<String, WebSocket>()
    private val clients = ConcurrentHashMap<String, ConcurrentHashMap<String, WebSocket>>()
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    /** Waits until the listener is bound, so [getPort] gives the real port. */
    fun awaitStart(): SignalServer {
        check(started.await(10, TimeUnit.SECONDS)) { "signal server did not start" }
        return this
    }

    override fun onStart() {
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val query = parseQuery(handshake.resourceDescriptor)
        val deviceId = query["deviceId"].orEmpty()
        val role = query["role"].orEmpty()
        val clientId = query["clientId"].orEmpty()
        if (deviceId.isBlank() || (role != "phone" && role != "cli") || (role == "cli" && clientId.isBlank())) {
            conn.close(1008, "deviceId, role and a PC's clientId are required")
            return
        }
        val peer = Peer(deviceId, role, clientId, query["label"] ?: clientId, System.currentTimeMillis())
        conn.setAttachment(peer)
        if (role == "phone") {
            phones.put(deviceId, conn)?.close(1000, "replaced")
            conn.send(clientList(deviceId))
        } else {
            clients.computeIfAbsent(deviceId) { ConcurrentHashMap() }.put(clientId, conn)?.close(1000, "replaced")
            phones[deviceId]?.takeIf { it.isOpen }?.let {
                it.send(peerEvent("peer_joined", peer))
                it.send(clientList(deviceId))
            }
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val peer = conn.getAttachment<Peer>() ?: return
        if (peer.role == "phone") {
            phones.remove(peer.deviceId, conn)
        } else if (clients[peer.deviceId]?.remove(peer.clientId, conn) == true) {
            phones[peer.deviceId]?.takeIf { it.isOpen }?.let {
                it.send(peerEvent("peer_left", peer))
                it.send(clientList(peer.deviceId))
            }
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val peer = conn.getAttachment<Peer>() ?: return
        val json = runCatching { JSONObject(message) }.getOrNull() ?: return
        if (json.optString("type") == "ping") {
            conn.send(JSONObject().put("type", "pong").toString())
        } else if (peer.role == "phone") {
            clients[peer.deviceId]?.get(json.optString("targetClientId"))?.send(message)
        } else {
            phones[peer.deviceId]?.send(json.put("clientId", peer.clientId).toString())
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val peer = conn.getAttachment<Peer>() ?: return
        val frame = ByteArray(message.remaining()).also { message.get(it) }
        if (frame.size < HEADER_SIZE) return
        val idLength = ((frame[10].toInt() and 0xFF) shl 8) or (frame[11].toInt() and 0xFF)
        if (HEADER_SIZE + idLength > frame.size) return
        if (peer.role == "phone") {
            val target = String(frame, HEADER_SIZE, idLength, StandardCharsets.UTF_8)
            clients[peer.deviceId]?.get(target)?.send(frame)
        } else {
            // The frame goes on with the sending PC's id in place of whatever id it carried.
            val id = peer.clientId.toByteArray(StandardCharsets.UTF_8)
            val out = ByteBuffer.allocate(frame.size - idLength + id.size)
                .put(frame, 0, 10)
                .putShort(id.size.toShort())
                .put(id)
                .put(frame, HEADER_SIZE + idLength, frame.size - HEADER_SIZE - idLength)
            phones[peer.deviceId]?.send(out.array())
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        System.err.println("signal server error: $ex")
    }

    private fun clientList(deviceId: String): String {
        val list = JSONArray()
        clients[deviceId]?.values?.forEach { conn ->
            val peer = conn.getAttachment<Peer>()
            list.put(
                JSONObject()
                    .put("clientId", peer.clientId)
                    .put("label", peer.label)
                    .put("online", conn.isOpen)
                    .put("connectedAt", peer.connectedAt)
            )
        }
        return JSONObject().put("type", "client_list").put("clients", list).toString()
    }

    private fun peerEvent(type: String, peer: Peer): String =
        JSONObject().put("type", type).put("role", peer.role).put("clientId", peer.clientId).toString()

    private fun parseQuery(resource: String): Map<String, String> =
        (URI.create(resource).rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
        }

    companion object {
        /** Binary frame header: magic, type, version, stream id, then the clientId's length. */
        private const val HEADER_SIZE = 12
    }
}

/** Runs the stand-in on 127.0.0.1, at the port of the system property signal.port (default 8787). */
fun main() {
    val server = SignalServer(Integer.getInteger("signal.port", DEFAULT_PORT))
    server.start()
    server.awaitStart()
    println("signal server stand-in listening on ws://127.0.0.1:${server.port}")
    Thread.currentThread().join()
}
