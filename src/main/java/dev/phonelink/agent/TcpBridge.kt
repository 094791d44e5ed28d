/*
 * Carries many TCP streams over one WebRTC data channel, each to the same fixed host and port.
 * Incoming frames are either JSON text or binary with a 1-byte type and a 4-byte stream id, and
 * they open, feed or close streams. Each opened stream connects a socket on a pooled thread, then
 * relays what it reads back to the channel as binary data frames. Data that arrives before the
 * connect finishes is queued per stream and flushed under writeLock, so order is kept. Frames are
 * handled only after start registers the observer, and close tears down the sockets, the queues
 * and both executors.
 */
package dev.phonelink.agent

import android.util.Base64
import android.util.Log
import org.json.JSONObject
import org.webrtc.DataChannel
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TcpBridge(
    private val channel: DataChannel,
    private val targetHost: String,
    private val targetPort: Int,
) {
    /**
     * A cached pool gives each stream its own thread for the blocking connect and read loop, so a
     * slow target does not hold up other streams.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val heartbeatExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds only streams whose connect has finished; an entry is removed either by closeStream or
     * by the read loop's own cleanup.
     */
    private val sockets = ConcurrentHashMap<Int, Socket>()
    /**
     * A queue exists from open until its socket is published; having neither a queue nor a socket
     * marks a stream as closed or never opened.
     */
    private val pendingWrites = ConcurrentHashMap<Int, MutableList<ByteArray>>()
    // Held to choose between queuing and writing, to publish and flush a stream, and to close one;
    // the queued lists are only touched under it.
    private val writeLock = Any()
    private var heartbeatFuture: ScheduledFuture<*>? = null
    private var observer: DataChannel.Observer? = null

    fun start() {
        val dataObserver = object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                Log.i(TAG, "data channel state=${channel.state()}")
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                if (buffer.binary) {
                    handleBinaryFrame(buffer.data)
                } else {
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    handleJsonFrame(JSONObject(String(bytes, StandardCharsets.UTF_8)))
                }
            }
        }
        observer = dataObserver
        channel.registerObserver(dataObserver)
        startHeartbeat()
    }

    /**
     * The heartbeat stops first, and the observer is unregistered so no new frame can open a
     * stream. Closing each socket ends the blocked reads in the read loops, and shutdownNow
     * interrupts the pool threads.
     */
    fun close() {
        stopHeartbeat()
        channel.unregisterObserver()
        observer = null
        sockets.values.forEach { runCatching { it.close() } }
        sockets.clear()
        pendingWrites.clear()
        executor.shutdownNow()
        heartbeatExecutor.shutdownNow()
    }

    /**
     * JSON frames carry streamId and type, with data sent as base64; a type not matched by the
     * when is ignored.
     */
    private fun handleJsonFrame(frame: JSONObject) {
        val streamId = frame.getInt("streamId")
        when (frame.getString("type")) {
            "open" -> openStream(streamId)
            "data" -> {
                val payload = Base64.decode(frame.getString("payload"), Base64.NO_WRAP)
                Log.d(TAG, "stream data in id=$streamId bytes=${payload.size}")
                writeOrQueue(streamId, payload)
            }
            "close" -> {
                Log.d(TAG, "stream close in id=$streamId")
                closeStream(streamId)
            }
        }
    }

    private fun handleBinaryFrame(source: ByteBuffer) {
        // A frame needs at least the type byte and the stream id; exactly 5 bytes gives an empty
        // payload.
        if (source.remaining() < FRAME_HEADER_SIZE) {
            Log.w(TAG, "ignoring invalid binary frame")
            return
        }
        // The mask reads the type as unsigned, from 0 to 255.
        val type = source.get().toInt() and 0xff
        val streamId = source.int
        val payload = ByteArray(source.remaining())
        source.get(payload)
        when (type) {
            FRAME_OPEN -> openStream(streamId)
            FRAME_DATA -> {
                Log.d(TAG, "stream data in id=$streamId bytes=${payload.size}")
                writeOrQueue(streamId, payload)
            }
            FRAME_CLOSE -> closeStream(streamId)
            FRAME_ERROR -> {
                Log.w(TAG, "remote stream error id=$streamId message=${String(payload, StandardCharsets.UTF_8)}")
                closeStream(streamId)
            }
            // The pong is a bare header with stream id 0.
            FRAME_PING -> sendBinaryFrame(FRAME_PONG, 0)
            FRAME_PONG -> Unit
            else -> Log.w(TAG, "ignoring unknown binary frame type=$type")
        }
    }

    private fun openStream(streamId: Int) {
        // The queue is created before the connect starts so data frames that arrive during it are
        // kept; putIfAbsent leaves an existing queue alone on a duplicate open.
        pendingWrites.putIfAbsent(streamId, mutableListOf())
        executor.execute {
            runCatching {
                val socket = Socket()
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(targetHost, targetPort), TARGET_CONNECT_TIMEOUT_MS)
                // The socket is published and pending data flushed under the write lock, so a frame
                // arriving now waits for the flush instead of overtaking it; a stream closed during
                // the connect has no queue left, and its socket is closed instead.
                synchronized(writeLock) {
                    if (!pendingWrites.containsKey(streamId)) {
                        socket.close()
                        return@runCatching
                    }
                    // On a duplicate open the older socket is replaced and closed; its read loop
                    // then finds remove(streamId, socket) false and sends no close frame.
                    sockets.put(streamId, socket)?.let { runCatching { it.close() } }
                    Log.d(TAG, "stream open id=$streamId target=$targetHost:$targetPort")
                    flushPendingWrites(streamId, socket)
                }
                readLoop(streamId, socket)
            }.onFailure { error ->
                closeStream(streamId)
                Log.e(TAG, "open stream failed", error)
                sendBinaryFrame(FRAME_ERROR, streamId, (error.message ?: "open failed").toByteArray(StandardCharsets.UTF_8))
            }
        }
    }

    /**
     * Each read takes up to 256 KiB, and only the bytes read are forwarded before waiting for the
     * channel buffer to drain.
     */
    private fun readLoop(streamId: Int, socket: Socket) {
        val input = socket.getInputStream()
        val buffer = ByteArray(DATA_FRAME_SIZE)
        var outBytes = 0L
        try {
            while (!socket.isClosed) {
                val read = input.read(buffer)
                if (read < 0) {
                    Log.d(TAG, "stream target eof id=$streamId bytesOut=$outBytes")
                    break
                }
                outBytes += read.toLong()
                Log.d(TAG, "stream data out id=$streamId bytes=$read")
                sendBinaryFrame(FRAME_DATA, streamId, buffer, read)
                waitForChannelBuffer()
            }
        } catch (error: SocketException) {
            // If the socket was closed locally or replaced, the exception is expected and is only
            // logged, with no error frame.
            if (!socket.isClosed && sockets[streamId] == socket) {
                Log.e(TAG, "stream socket failed id=$streamId", error)
                sendBinaryFrame(FRAME_ERROR, streamId, (error.message ?: "stream error").toByteArray(StandardCharsets.UTF_8))
            } else {
                Log.d(TAG, "stream socket closed id=$streamId")
            }
        } finally {
            // The two-argument remove succeeds only while this socket is still mapped, so a close
            // frame goes out once and never for a stream closed by the remote side.
            if (sockets.remove(streamId, socket)) {
                runCatching { socket.close() }
                Log.d(TAG, "stream close out id=$streamId bytesOut=$outBytes")
                sendBinaryFrame(FRAME_CLOSE, streamId)
            }
        }
    }

    /**
     * Removing the queue under the lock makes an openStream that is still connecting close its new
     * socket instead of publishing it.
     */
    private fun closeStream(streamId: Int) {
        synchronized(writeLock) {
            pendingWrites.remove(streamId)
            sockets.remove(streamId)?.let { runCatching { it.close() } }
        }
    }

    private fun writeOrQueue(streamId: Int, payload: ByteArray) {
        // The socket is looked up under the lock, but the write runs outside it, on the thread
        // that delivered the frame.
        val socket = synchronized(writeLock) {
            sockets[streamId] ?: run {
                val pending = pendingWrites[streamId]
                if (pending != null) {
                    pending.add(payload)
                    Log.d(TAG, "stream data queued id=$streamId bytes=${payload.size}")
                    return
                }
                // A stream with neither a socket nor a queue was never opened or is closed.
                Log.w(TAG, "ignoring data for unopened stream id=$streamId bytes=${payload.size}")
                return
            }
        }
        runCatching {
            socket.getOutputStream().write(payload)
            socket.getOutputStream().flush()
        }.onFailure { error ->
            Log.e(TAG, "stream write failed id=$streamId", error)
            closeStream(streamId)
            sendBinaryFrame(FRAME_ERROR, streamId, (error.message ?: "stream error").toByteArray(StandardCharsets.UTF_8))
        }
    }

    /**
     * The caller holds writeLock, so no frame can slip in between publishing and flushing; once
     * the queue is removed, later frames write directly to the socket.
     */
    private fun flushPendingWrites(streamId: Int, socket: Socket) {
        val pending = pendingWrites.remove(streamId) ?: return
        val output = socket.getOutputStream()
        pending.forEach { output.write(it) }
        output.flush()
        Log.d(TAG, "stream pending flushed id=$streamId chunks=${pending.size}")
    }

    // Frame layout: 1-byte type, 4-byte stream id, then the payload bytes.
    @Synchronized
    private fun sendBinaryFrame(type: Int, streamId: Int, payload: ByteArray = ByteArray(0), length: Int = payload.size) {
        if (channel.state() != DataChannel.State.OPEN) return
        val frame = ByteBuffer.allocate(FRAME_HEADER_SIZE + length)
        frame.put(type.toByte())
        // ByteBuffer.allocate is big-endian, so the id goes out with the high byte first.
        frame.putInt(streamId)
        frame.put(payload, 0, length)
        (frame as Buffer).flip()
        channel.send(DataChannel.Buffer(frame, true))
    }

    // Backs off while the channel has too much unsent data, giving up after a bounded number of waits.
    private fun waitForChannelBuffer() {
        var spins = 0
        // With more than 8 MiB unsent, this waits at most 1000 × 5 ms, about 5 seconds, then
        // continues anyway.
        while (channel.state() == DataChannel.State.OPEN && channel.bufferedAmount() > CHANNEL_HIGH_WATERMARK && spins < 1000) {
            Thread.sleep(5)
            spins++
        }
    }

    private fun startHeartbeat() {
        stopHeartbeat()
        // The first ping goes out 10 s after start and is skipped while the channel is over the
        // watermark, so it never adds to a backlog.
        heartbeatFuture = heartbeatExecutor.scheduleWithFixedDelay(
            {
                if (channel.state() == DataChannel.State.OPEN && channel.bufferedAmount() <= CHANNEL_HIGH_WATERMARK) {
                    sendBinaryFrame(FRAME_PING, 0)
                }
            },
            CHANNEL_HEARTBEAT_INTERVAL_MS,
            CHANNEL_HEARTBEAT_INTERVAL_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun stopHeartbeat() {
        // Passing false lets a ping that is already running finish.
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
    }

    companion object {
        private const val TAG = "PhoneLinkTcpBridge"
        private const val TARGET_CONNECT_TIMEOUT_MS = 2500
        private const val FRAME_OPEN = 1
        private const val FRAME_DATA = 2
        private const val FRAME_CLOSE = 3
        private const val FRAME_ERROR = 4
        private const val FRAME_PING = 5
        private const val FRAME_PONG = 6
        /**
         * One type byte plus a four-byte id.
         */
        private const val FRAME_HEADER_SIZE = 5
        /**
         * 262144 bytes per read, so each data frame is at most 262149 bytes.
         */
        private const val DATA_FRAME_SIZE = 256 * 1024
        /**
         * 8388608 bytes.
         */
        private const val CHANNEL_HIGH_WATERMARK = 8L * 1024L * 1024L
        private const val CHANNEL_HEARTBEAT_INTERVAL_MS = 10_000L
    }
}
