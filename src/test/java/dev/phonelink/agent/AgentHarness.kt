package dev.phonelink.agent

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import dev.phonelink.signal.SignalServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Shared rig of the end-to-end tests: the stand-in signal server, a TCP echo on 127.0.0.1 as the
 * phone's ADB target, the agent's service as Robolectric hosts it, and PCs played over OkHttp.
 */
class AgentHarness : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the OS pick a free port, which serverUrl then reads back.
     */
    val server = SignalServer(0).also { it.start() }.awaitStart()
    val serverUrl = "ws://127.0.0.1:${server.port}"
    /**
     * The backlog of 1 lets stallTargets fill the listen queue with only a few connects.
     */
    private val echo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val echoPort = echo.localPort
    private val targets = CopyOnWriteArrayList<Socket>()
    private val http = OkHttpClient()
    private val pcs = mutableListOf<Pc>()
    private var controller: ServiceController<PhoneLinkService>? = null
    private var startId = 0
    @Volatile private var hold: CountDownLatch? = null

    init {
        // The accept loop pauses on hold while it is set, and it ends once accept fails after echo
        // is closed.
        thread(isDaemon = true) {
            while (true) {
                hold?.await()
                val socket = runCatching { echo.accept() }.getOrNull() ?: break
                targets.add(socket)
                // Each target connection echoes on its own thread, and the socket closes when the
                // peer's stream ends.
                thread(isDaemon = true) { socket.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } } }
            }
        }
    }

    fun bindingIntent(): Intent = Intent(app, PhoneLinkService::class.java)
        .putExtra("deviceId", DEVICE_ID)
        .putExtra("signalServer", serverUrl)
        .putExtra("dev.phonelink.agent.TARGET_HOST", "127.0.0.1")
        .putExtra("dev.phonelink.agent.TARGET_PORT", echoPort)

    /** Creates the service and hands it [intent], as the system does for startForegroundService. */
    fun startService(intent: Intent = bindingIntent()): PhoneLinkService {
        // The controller is kept so that command() and close() reach the same service instance.
        controller = Robolectric.buildService(PhoneLinkService::class.java, intent).create()
        return command(intent)
    }

    /**
     * startId counts up with every command, the way the system numbers starts.
     */
    fun command(intent: Intent): PhoneLinkService = controller!!.get().also { it.onStartCommand(intent, 0, ++startId) }

    /** Closes every connection the echo target holds, as a target that hangs up. */
    fun dropTargets() = targets.forEach { it.close() }

    /**
     * A connection counts as open until its echo thread sees end of stream or dropTargets closes
     * it.
     */
    fun openTargets() = targets.count { !it.isClosed }

    /**
     * Keeps new target connects waiting for about a second: accepting stops for [ms] and the listen
     * queue is filled, so the kernel drops the next connect's SYN until it is sent again.
     */
    fun stallTargets(ms: Long = 300) {
        // hold is set first so the loop stops accepting after its current accept.
        val latch = CountDownLatch(1).also { hold = it }
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), echoPort)
        // Four fillers: one may still be taken by an accept() already under way, and the rest fill
        // the queue.
        val fillers = (0..3).map { SocketChannel.open().apply { configureBlocking(false); connect(address) } }
        // This gives the non-blocking connects time to land in the queue.
        Thread.sleep(50)
        thread(isDaemon = true) {
            Thread.sleep(ms)
            fillers.forEach { it.close() }
            // hold is cleared before the latch is released, so the loop does not wait on it again.
            hold = null
            latch.countDown()
        }
    }

    /** Sends numbered chunks through [send] for about two seconds, a few at a time, and gives them joined. */
    fun streamChunks(send: (String) -> Unit): String = buildString {
        val until = System.currentTimeMillis() + 2_000
        var index = 0
        while (System.currentTimeMillis() < until) {
            // There are 20 chunks per 1 ms pause, numbered like "<0><1><2>", so a lost or
            // reordered chunk changes the joined text.
            repeat(20) { "<${index++}>".also { chunk -> send(chunk); append(chunk) } }
            Thread.sleep(1)
        }
    }

    fun prefs(name: String = "phonelink_prefs") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun pc(clientId: String = "PC1"): Pc = Pc(clientId).also { pcs.add(it) }

    fun broadcasts(action: String): List<Intent> = shadowOf(app).broadcastIntents.filter { it.action == action }

    /** Turns the main looper until [probe] gives a value. */
    fun <T : Any> await(what: String, timeoutMs: Long = 15_000, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the session's posted callbacks on the test thread.
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
        // fail always throws; this line only satisfies the return type.
        throw AssertionError()
    }

    override fun close() {
        // The rest of the teardown still runs if destroying the service throws.
        runCatching { controller?.destroy() }
        pcs.forEach { it.socket.close(1000, "test over") }
        http.dispatcher.executorService.shutdown()
        server.stop(1000)
        echo.close()
    }

    inner class Pc(val clientId: String) : WebSocketListener() {
        private val texts = CopyOnWriteArrayList<JSONObject>()
        val frames = CopyOnWriteArrayList<ByteString>()
        @Volatile private var opened = false
        /**
         * Each PC joins as role=cli under the harness's device id.
         */
        val socket: WebSocket = http.newWebSocket(
            Request.Builder().url("$serverUrl/ws?deviceId=$DEVICE_ID&role=cli&clientId=$clientId&label=Desk").build(),
            this
        )

        init {
            // The constructor blocks, turning the main looper, until onOpen has run.
            await("PC $clientId to connect") { opened.takeIf { it } }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            texts.add(JSONObject(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames.add(bytes)
        }

        fun send(json: JSONObject) = socket.send(json.toString())

        /** Takes the first message of [type] that has come in, if any. */
        fun take(type: String): JSONObject? = texts.firstOrNull { it.optString("type") == type }?.also { texts.remove(it) }

        /** Takes the first message of [type], waiting for it if need be. */
        fun expect(type: String): JSONObject = await("$type at $clientId") { take(type) }
    }

    companion object {
        const val DEVICE_ID = "TESTDEVICE01"
    }
}
