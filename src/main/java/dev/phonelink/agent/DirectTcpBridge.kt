/*
 * Accepts TCP connections on an OS-chosen port, checks a one-line token handshake, and then relays
 * bytes both ways between each client and one fixed target host and port. start opens the
 * listener, makes a fresh token and returns the port, the token and a ranked list of local
 * addresses a client might dial. If the listener is still open, start returns the same port and
 * token. An accept loop on the shared pool hands each connection to handleIncoming, which replies
 * OK and then runs one pipe per direction. Every open socket is tracked in one set, so close can
 * shut them all down along with the pool.
 */
package dev.phonelink.agent

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class DirectTcpBridge(
    private val targetHost: String,
    private val targetPort: Int,
) {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * A concurrent set, because the accept loop, the handlers and the pipe threads add and remove
     * sockets while close may be iterating it.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private var serverSocket: ServerSocket? = null
    /**
     * Each accept loop receives the token as an argument, so it keeps checking the value that was
     * current when that loop started.
     */
    private var token: String = ""

    @Synchronized
    @Throws(IOException::class)
    fun start(): DirectBridgeInfo {
        val current = serverSocket
        if (current != null && !current.isClosed) {
            return DirectBridgeInfo(
                port = current.localPort,
                token = token,
                candidates = collectCandidates(current.localPort),
            )
        }
        // A UUID with its dashes removed gives 32 hex characters.
        token = UUID.randomUUID().toString().replace("-", "")
        // Port 0 lets the OS pick any free port, which is reported back through localPort.
        val listener = ServerSocket(0)
        serverSocket = listener
        executor.execute { acceptLoop(listener, token) }
        Log.i(TAG, "direct bridge listening on ${listener.localPort}")
        return DirectBridgeInfo(
            port = listener.localPort,
            token = token,
            candidates = collectCandidates(listener.localPort),
        )
    }

    @Synchronized
    fun close() {
        // Closing the listener makes the blocked accept throw, which ends the accept loop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        executor.shutdownNow()
    }

    private fun acceptLoop(listener: ServerSocket, expectedToken: String) {
        while (!listener.isClosed) {
            val accepted = try {
                listener.accept()
            } catch (_: Exception) {
                // Any accept failure ends the loop, including the one caused by close.
                return
            }
            sockets.add(accepted)
            executor.execute { handleIncoming(accepted, expectedToken) }
        }
    }

    private fun handleIncoming(incoming: Socket, expectedToken: String) {
        var target: Socket? = null
        try {
            incoming.tcpNoDelay = true
            // The handshake timeout stops a silent client from holding a pool thread for more than
            // 5 seconds. It is reset to 0 below so that idle relayed streams are not cut off.
            incoming.soTimeout = HANDSHAKE_TIMEOUT_MS
            val presented = readHandshake(incoming.getInputStream())
            if (presented != expectedToken) {
                Log.w(TAG, "direct bridge rejected invalid token")
                // A wrong token gets no reply; the finally block just closes the connection.
                return
            }
            incoming.soTimeout = 0
            target = Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress(targetHost, targetPort), TARGET_CONNECT_TIMEOUT_MS)
            }
            sockets.add(target)
            Log.i(TAG, "direct bridge accepted stream target=$targetHost:$targetPort")
            incoming.getOutputStream().apply {
                write("$HANDSHAKE_OK\n".toByteArray(Charsets.UTF_8))
                flush()
            }
            // Copied into a val because target is a var and the lambda needs a stable, non-null
            // reference.
            val localTarget = target
            // Client-to-target runs on the pool, target-to-client on this thread.
            executor.execute { pipe(incoming.getInputStream(), localTarget.getOutputStream(), incoming, localTarget) }
            pipe(localTarget.getInputStream(), incoming.getOutputStream(), localTarget, incoming)
        } catch (error: Exception) {
            // Failures are logged only while the client socket is still open, so errors caused by
            // close or by the other pipe stay quiet.
            if (!incoming.isClosed) {
                Log.e(TAG, "direct bridge stream failed", error)
            }
        } finally {
            runCatching { incoming.close() }
            target?.let { runCatching { it.close() } }
            sockets.remove(incoming)
            target?.let { sockets.remove(it) }
        }
    }

    /**
     * Copies until end of stream, an error, or either socket closing, flushing after each chunk.
     * It then closes both sockets, which makes the blocked read in the opposite direction fail, so
     * both pipes end together.
     */
    private fun pipe(input: InputStream, output: OutputStream, first: Socket, second: Socket) {
        val buffer = ByteArray(32 * 1024)
        try {
            while (!first.isClosed && !second.isClosed) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                output.flush()
            }
        } catch (_: Exception) {
        } finally {
            runCatching { first.close() }
            runCatching { second.close() }
            sockets.remove(first)
            sockets.remove(second)
        }
    }

    /** Reads a single handshake line of at most [MAX_HANDSHAKE_BYTES] bytes and returns the token it carries. */
    @Throws(IOException::class)
    private fun readHandshake(input: InputStream): String {
        val line = ArrayList<Byte>()
        // Reading one byte at a time consumes nothing past the newline, so any data the client
        // sends right after the handshake is left in the stream for the pipe.
        while (line.size < MAX_HANDSHAKE_BYTES) {
            val value = input.read()
            if (value < 0 || value == '\n'.code) break
            line.add(value.toByte())
        }
        val text = String(line.toByteArray(), Charsets.UTF_8).trim()
        // For example, "PLINK1 abc\r" trims to "PLINK1 abc" and yields "abc". A line without the
        // prefix is compared whole.
        return text.removePrefix(HANDSHAKE_PREFIX).trim()
    }

    /**
     * Interfaces whose state cannot be read count as down or non-loopback through the getOrDefault
     * fallbacks, and a failed enumeration gives an empty list.
     */
    private fun collectCandidates(port: Int): List<DirectCandidate> =
        runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
            .asSequence()
            .filter { iface ->
                runCatching { iface.isUp }.getOrDefault(false) &&
                    !runCatching { iface.isLoopback }.getOrDefault(false)
            }
            .flatMap { iface ->
                val vpn = iface.name.isVpnInterface(iface.displayName)
                Collections.list(iface.inetAddresses).asSequence().mapNotNull { address ->
                    if (address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress) {
                        return@mapNotNull null
                    }
                    val family = when (address) {
                        is Inet4Address -> "ipv4"
                        is Inet6Address -> "ipv6"
                        else -> return@mapNotNull null
                    }
                    // Drops an IPv6 scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
                    val host = address.hostAddress?.substringBefore("%") ?: return@mapNotNull null
                    DirectCandidate(
                        address = host,
                        port = port,
                        family = family,
                        interfaceName = iface.name,
                        privateAddress = address.isPrivateAddress(),
                        vpn = vpn,
                    )
                }
            }
            .distinctBy { "${it.address}:${it.port}" }
            // Non-VPN interfaces first, then private addresses before public ones.
            .sortedWith(compareBy<DirectCandidate> { it.vpn }.thenBy { !it.privateAddress })
            .toList()

    private fun InetAddress.isPrivateAddress(): Boolean {
        if (isSiteLocalAddress) return true
        val address = hostAddress?.lowercase().orEmpty()
        // Besides site-local addresses, a textual address starting with fc or fd is treated as
        // private. Dotted IPv4 text never starts with letters, so this check only matches IPv6.
        return address.startsWith("fc") || address.startsWith("fd")
    }

    private fun String.isVpnInterface(displayName: String?): Boolean {
        // Substring match on the lowercased name plus display name, so for example "tun0" or "wg0"
        // marks the interface as VPN.
        val value = "$this ${displayName.orEmpty()}".lowercase()
        return listOf("tun", "tap", "ppp", "vpn", "clash", "mihomo", "wg", "vgate").any { value.contains(it) }
    }

    companion object {
        private const val TAG = "PhoneLinkDirectBridge"
        private const val HANDSHAKE_PREFIX = "PLINK1 "
        private const val HANDSHAKE_OK = "OK"
        private const val MAX_HANDSHAKE_BYTES = 160
        private const val HANDSHAKE_TIMEOUT_MS = 5_000
        private const val TARGET_CONNECT_TIMEOUT_MS = 2_500
    }
}
