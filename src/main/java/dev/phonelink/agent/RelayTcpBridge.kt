package dev.phonelink.agent

import android.util.Base64
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Bridges relay streams from one client to local TCP connections on a fixed host and port, one
 * socket per stream id, with incoming data queued until that stream's socket connects.
 */
class RelayTcpBridge(
    private val targetClientId: String,
    private val targetHost: String,
    private val targetPort: Int,
    private val send: (JSONObject, String) -> Unit,
    private val sendBinary: (String, Int, ByteArray, String?, String) -> Boolean,
    private val isBackedUp: () -> Boolean,
) {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val sockets = ConcurrentHashMap<Int, Socket>()
    private val pendingWrites = ConcurrentHashMap<Int, MutableList<ByteArray>>()
    // Held to choose between queuing and writing, to register and flush a stream, and to close one;
    // the queued lists are only touched under it.
    private val writeLock = Any()

    fun handle(frame: SignalMessage.RelayFrame) {
        when (frame.type) {
            "relay_open" -> openStream(frame.streamId)
            "relay_data" -> {
                // A binary payload takes precedence; otherwise the Base64 text is decoded, and a
                // missing payload decodes to an empty array.
                val payload = frame.payloadBytes ?: Base64.decode(frame.payload ?: "", Base64.NO_WRAP)
                writeOrQueue(frame.streamId, payload)
            }
            "relay_close", "relay_error" -> closeStream(frame.streamId)
        }
    }

    fun close() {
        sockets.values.forEach { socket -> runCatching { socket.close() } }
        sockets.clear()
        pendingWrites.clear()
        executor.shutdownNow()
    }

    private fun openStream(streamId: Int) {
        // The queue is created before the connect starts; a close during the connect removes it.
        pendingWrites.putIfAbsent(streamId, mutableListOf())
        executor.execute {
            runCatching {
                val socket = Socket()
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(targetHost, targetPort), TARGET_CONNECT_TIMEOUT_MS)
                // The socket is registered and queued data flushed under the write lock, so later
                // data frames write directly only once the flush has run; a stream closed during
                // the connect has no queue left, and its socket is closed instead.
                synchronized(writeLock) {
                    if (!pendingWrites.containsKey(streamId)) {
                        socket.close()
                        return@runCatching
                    }
                    sockets.put(streamId, socket)?.let { runCatching { it.close() } }
                    Log.i(TAG, "relay stream open client=$targetClientId id=$streamId target=$targetHost:$targetPort")
                    flushPendingWrites(streamId, socket)
                }
                readLoop(streamId, socket)
            }.onFailure { error ->
                closeStream(streamId)
                Log.e(TAG, "relay open stream failed client=$targetClientId id=$streamId", error)
                sendFrame("relay_error", streamId, message = error.message ?: "open failed")
            }
        }
    }

    private fun readLoop(streamId: Int, socket: Socket) {
        val input = socket.getInputStream()
        val buffer = ByteArray(DATA_FRAME_SIZE)
        var bytesOut = 0L
        try {
            while (!socket.isClosed) {
                val read = input.read(buffer)
                if (read < 0) {
                    Log.d(TAG, "relay target eof id=$streamId bytesOut=$bytesOut")
                    break
                }
                bytesOut += read
                // The buffer is reused on the next read, so each frame gets its own copy trimmed
                // to the bytes read.
                sendFrame("relay_data", streamId, buffer.copyOf(read))
                // Blocks this stream's reader while the outgoing queue is backed up, which slows
                // the target instead of buffering without limit.
                waitForSendQueue()
            }
        } catch (error: Exception) {
            // Errors from a socket closed by closeStream or close are expected and not reported as
            // relay errors.
            if (!socket.isClosed && sockets[streamId] === socket) {
                Log.e(TAG, "relay stream socket failed id=$streamId", error)
                sendFrame("relay_error", streamId, message = error.message ?: "socket failed")
            }
        } finally {
            // Only the thread whose socket is still registered sends relay_close, so a stream
            // closed from the other side gets no close echoed back.
            if (sockets.remove(streamId, socket)) {
                runCatching { socket.close() }
                Log.d(TAG, "relay stream close out id=$streamId bytesOut=$bytesOut")
                sendFrame("relay_close", streamId)
            }
        }
    }

    private fun closeStream(streamId: Int) {
        synchronized(writeLock) {
            pendingWrites.remove(streamId)
            sockets.remove(streamId)?.let { socket -> runCatching { socket.close() } }
        }
    }

    private fun writeOrQueue(streamId: Int, payload: ByteArray) {
        val socket = synchronized(writeLock) {
            sockets[streamId] ?: run {
                // Data that arrives before the connection finishes is kept in order per stream.
                pendingWrites.computeIfAbsent(streamId) { mutableListOf() }.add(payload)
                return
            }
        }
        runCatching {
            socket.getOutputStream().apply {
                write(payload)
                flush()
            }
        }.onFailure { error ->
            Log.e(TAG, "relay stream write failed id=$streamId", error)
            closeStream(streamId)
            sendFrame("relay_error", streamId, message = error.message ?: "write failed")
        }
    }

    private fun flushPendingWrites(streamId: Int, socket: Socket) {
        val packets = pendingWrites.remove(streamId) ?: return
        val output = socket.getOutputStream()
        packets.forEach { payload -> output.write(payload) }
        output.flush()
    }

    private fun sendFrame(
        type: String,
        streamId: Int,
        payload: ByteArray = ByteArray(0),
        message: String? = null,
    ) {
        // The JSON path is used only when the binary sender returns false.
        if (sendBinary(type, streamId, payload, message, targetClientId)) {
            return
        }
        val frame = JSONObject()
            .put("type", type)
            .put("streamId", streamId)
        if (type == "relay_data") {
            frame.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        }
        if (type == "relay_error") {
            frame.put("message", message ?: "relay error")
        }
        send(frame, targetClientId)
    }

    // Pauses reading while the outgoing queue is backed up, for at most about five seconds.
    private fun waitForSendQueue() {
        var waitedMs = 0
        // The wait is capped at 5000 ms in 5 ms steps, so reading resumes even if the queue never
        // drains.
        while (isBackedUp() && waitedMs < 5000) {
            Thread.sleep(5)
            waitedMs += 5
        }
    }

    companion object {
        private const val TAG = "PhoneLinkRelayBridge"
        private const val TARGET_CONNECT_TIMEOUT_MS = 2500
        private const val DATA_FRAME_SIZE = 256 * 1024
    }
}
