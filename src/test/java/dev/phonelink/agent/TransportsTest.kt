package dev.phonelink.agent

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs the agent's service in the JVM, while the PC side below is a real webrtc-java
 * peer.
 */
@RunWith(RobolectricTestRunner::class)
class TransportsTest {
    private val rig = AgentHarness()

    @After
    fun tearDown() = rig.close()

    /** The PC's side of WebRTC: a webrtc-java peer with an "adb" data channel, signalling through [pc]. */
    private inner class PcPeer(private val pc: AgentHarness.Pc) : AutoCloseable {
        private val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
        private val peer = factory.createPeerConnection(
            RTCConfiguration().apply { iceServers.add(RTCIceServer().apply { urls.add(LOCAL_STUN) }) },
            object : PeerConnectionObserver {
                override fun onIceCandidate(candidate: RTCIceCandidate) {
                    val payload = JSONObject().put("candidate", candidate.sdp).put("mid", candidate.sdpMid)
                    pc.send(JSONObject().put("type", "ice_candidate").put("candidate", payload))
                }
            }
        )
        val channel = peer.createDataChannel("adb", RTCDataChannelInit())
        val received = CopyOnWriteArrayList<ByteArray>()

        init {
            channel.registerObserver(object : RTCDataChannelObserver {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit
                override fun onStateChange() = Unit
                // Callbacks arrive on a WebRTC thread while the test thread reads received, hence
                // the copy-on-write list and a copy of the bytes.
                override fun onMessage(buffer: RTCDataChannelBuffer) {
                    received.add(ByteArray(buffer.data.remaining()).also { buffer.data.get(it) })
                }
            })
        }

        /** Sends the offer (ICE servers: the local STUN and a URL that is not ICE) and applies the answer. */
        fun negotiate(policy: String) {
            peer.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(offer: RTCSessionDescription) {
                    peer.setLocalDescription(offer, setObserver {
                        val servers = JSONArray().put(JSONObject().put("urls", JSONArray().put(LOCAL_STUN).put("https://127.0.0.1/not-ice")))
                        pc.send(JSONObject().put("type", "offer").put("sdp", offer.sdp).put("iceServers", servers).put("iceTransportPolicy", policy))
                    })
                }

                override fun onFailure(error: String) = throw AssertionError(error)
            })
            val answer = pc.expect("answer")
            peer.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, answer.getString("sdp")), setObserver {})
        }

        // Adds every phone candidate queued so far and returns when pc.take gives null. Index 0 is
        // the only m-line, since the offer holds just the data channel.
        fun addPhoneCandidates() {
            while (true) {
                val candidate = pc.take("ice_candidate")?.getJSONObject("candidate") ?: return
                peer.addIceCandidate(RTCIceCandidate(candidate.getString("mid"), 0, candidate.getString("candidate")))
            }
        }

        // The observer goes first, and the factory is disposed only after the peer that uses it is
        // closed.
        override fun close() {
            channel.unregisterObserver()
            peer.close()
            factory.dispose()
        }
    }

    @Test
    fun dataChannelIsBridgedToTheTarget() {
        rig.startService()
        PcPeer(rig.pc()).use { pcPeer ->
            pcPeer.negotiate("all")
            // Candidates keep trickling in, so they are added on every poll until the channel
            // reports OPEN.
            rig.await("data channel open") {
                pcPeer.addPhoneCandidates()
                pcPeer.channel.state.takeIf { it == RTCDataChannelState.OPEN }
            }
            // Frame: 1 type byte, a 4-byte big-endian stream id, then the payload, e.g. send(2, 1,
            // "adb") gives 02 00 00 00 01 61 64 62. The steps below use type 1 to open, 2 for data
            // and 3 to close.
            fun send(type: Int, streamId: Int, data: String = "") =
                pcPeer.channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(ByteBuffer.allocate(5).put(type.toByte()).putInt(streamId).array() + data.toByteArray()), true))
            // Joins the type-2 payloads for streamId in arrival order; the wait ends only when
            // they equal expected exactly.
            fun echoed(streamId: Int, expected: String) = rig.await("echo on stream $streamId") {
                pcPeer.received.filter { it[0] == 2.toByte() && ByteBuffer.wrap(it, 1, 4).int == streamId }
                    .joinToString("") { String(it, 5, it.size - 5) }.takeIf { it == expected }
            }
            send(1, 1)
            send(2, 1, "adb")
            echoed(1, "adb")
            rig.await("p2p transport") { rig.prefs().getString("active_transport", null)?.takeIf { it == "p2p" } }

            // While the target is still connecting: chunks that keep coming are sent on in order
            // behind the queued ones, and a stream closed before it connects leaves no connection.
            rig.stallTargets()
            send(1, 2)
            send(1, 3)
            send(3, 3)
            // The echo on stream 2 must be the string streamChunks returns, with its chunks in
            // order.
            echoed(2, rig.streamChunks { send(2, 2, it) })
            send(1, 4)
            send(2, 4, "after")
            echoed(4, "after")
            // 3 counts streams 1, 2 and 4; stream 3 was closed before connecting and must add
            // none.
            rig.await("streams 1, 2 and 4 open") { rig.openTargets().takeIf { it == 3 } }
        }
    }

    @Test
    fun relayPolicyGathersNoHostCandidates() {
        rig.startService()
        val pc = rig.pc()
        PcPeer(pc).use { pcPeer ->
            pcPeer.negotiate("RELAY")
            // The offer names no TURN server, so a relay-only policy has nothing to gather, and no
            // candidate should arrive within this fixed wait.
            Thread.sleep(2_000)
            assertEquals(null, pc.take("ice_candidate"))
        }
    }

    @Test
    fun directLinkNeedsTheTokenAndStopsOnDirectStop() {
        rig.startService()
        val pc = rig.pc()
        pc.send(JSONObject().put("type", "direct_probe"))
        val info = pc.expect("direct_candidates")
        val port = info.getInt("port")
        val token = info.getString("token")
        // 32 lowercase hex characters.
        assertTrue(token.matches(Regex("[0-9a-f]{32}")))
        val candidates = info.getJSONArray("candidates")
        for (i in 0 until candidates.length()) assertEquals(port, candidates.getJSONObject(i).getInt("port"))

        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("PLINK1 $token\nping".toByteArray())
            val reply = ByteArray(7)
            var read = 0
            while (read < reply.size) read += socket.getInputStream().read(reply, read, reply.size - read).also { check(it > 0) }
            assertEquals("OK\nping", String(reply))
        }
        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("PLINK1 wrong\n".toByteArray())
            // A wrong token gets no reply; the link is closed at once.
            assertEquals(-1, socket.getInputStream().read())
        }

        pc.send(JSONObject().put("type", "direct_stop"))
        // Keeps polling while connects still succeed, and ends once one is refused.
        rig.await("listener closed") { runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() as? ConnectException }
    }

    /**
     * The hash defaults to the data's real one. Chunks may follow only after file_ready echoes
     * this requestId.
     */
    private fun offer(pc: AgentHarness.Pc, id: String, streamId: Int, data: ByteArray, sha256: String = sha256(data)) {
        pc.send(
            JSONObject().put("type", "file_offer").put("requestId", id).put("fileId", "f$id").put("streamId", streamId)
                .put("name", "app.apk").put("size", data.size).put("sha256", sha256).put("purpose", "apk_install").put("chunkSize", CHUNK)
        )
        assertEquals(id, pc.expect("file_ready").getString("requestId"))
    }

    /**
     * Splits into CHUNK-byte pieces, the last one shorter: CHUNK * 2 + 100 = 8292 bytes gives
     * 4096, 4096 and 100.
     */
    private fun chunks(pc: AgentHarness.Pc, streamId: Int, data: ByteArray) =
        data.toList().chunked(CHUNK).forEach { pc.socket.send(RelayBinaryFrame.encode("file_chunk", streamId, "PC1", it.toByteArray())) }

    /**
     * An inbox folder that does not exist yet reads as empty.
     */
    private fun inbox() = File(rig.app.cacheDir, "phonelink-inbox").listFiles().orEmpty().map { it.name }

    @Test
    fun apkChunksAreStoredAndVerified() {
        rig.startService()
        val pc = rig.pc()
        val apk = Random(7).nextBytes(CHUNK * 2 + 100)
        offer(pc, "r1", 7, apk)
        chunks(pc, 7, apk)
        assertEquals(apk.size.toLong(), pc.expect("file_progress").getLong("size"))
        val done = pc.expect("file_complete")
        assertEquals(sha256(apk), done.getString("sha256"))
        val file = File(done.getString("path"))
        assertEquals(File(rig.app.cacheDir, "phonelink-inbox"), file.parentFile)
        assertArrayEquals(apk, file.readBytes())
        rig.await("push activity") { rig.broadcasts(PhoneLinkService.ACTION_ACTIVITY_UPDATED).lastOrNull { it.getStringExtra("activity") == "push" } }
    }

    @Test
    fun wrongHashAndCancelLeaveNoFile() {
        rig.startService()
        val pc = rig.pc()
        val apk = Random(8).nextBytes(CHUNK + 10)
        offer(pc, "bad", 8, apk, "0".repeat(64))
        chunks(pc, 8, apk)
        // The mismatch must be reported and must leave no partial "bad-" file behind.
        assertEquals("file hash mismatch", pc.expect("file_error").getString("message"))
        assertTrue(inbox().none { it.startsWith("bad-") })

        offer(pc, "gone", 9, apk)
        // Only the first chunk is sent, so the transfer stays partial and its "gone-" file exists
        // until the cancel.
        pc.socket.send(RelayBinaryFrame.encode("file_chunk", 9, "PC1", apk.copyOf(CHUNK)))
        pc.expect("file_progress")
        assertTrue(inbox().any { it.startsWith("gone-") })
        pc.send(JSONObject().put("type", "file_cancel").put("requestId", "gone").put("fileId", "fgone").put("streamId", 9))
        rig.await("cancelled file removed") { inbox().takeIf { names -> names.none { it.startsWith("gone-") } } }
    }

    private fun setObserver(onSuccess: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = onSuccess()
        override fun onFailure(error: String) = throw AssertionError(error)
    }

    /**
     * Lowercase hex, 64 characters, the form the offer's sha256 field carries.
     */
    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private companion object {
        const val LOCAL_STUN = "stun:127.0.0.1:3478"
        /**
         * Also sent as chunkSize in each offer, so chunks() splits with the same size the agent
         * expects.
         */
        const val CHUNK = 4096
    }
}
