package dev.phonelink.agent

import android.content.Intent
import android.util.Base64
import org.java_websocket.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalSessionTest {
    private val rig = AgentHarness()

    @After
    fun tearDown() = rig.close()

    /**
     * The phone's connection is told apart from PCs by its role=phone query.
     */
    private fun phone(): WebSocket? = rig.server.connections.firstOrNull { it.resourceDescriptor.endsWith("role=phone") }

    private fun statuses() = rig.broadcasts(PhoneLinkService.ACTION_STATUS_UPDATED).map { it.getStringExtra("status") }

    private fun AgentHarness.Pc.relayFrame(type: String, streamId: Int): RelayBinaryFrame.Decoded = rig.await("$type $streamId") {
        frames.mapNotNull { RelayBinaryFrame.decode(it) }.firstOrNull { it.type == type && it.streamId == streamId }
    }

    /** The payloads of a stream's relay_data frames joined, once they read [expected]. */
    private fun AgentHarness.Pc.relayText(streamId: Int, expected: String) = rig.await("relay_data $streamId") {
        val frames = frames.mapNotNull { RelayBinaryFrame.decode(it) }.filter { it.type == "relay_data" && it.streamId == streamId }
        // This stays null until every frame is from PC1 and the joined text equals expected, so
        // await keeps polling.
        frames.takeIf { it.all { f -> f.clientId == "PC1" } }?.joinToString("") { String(it.payload!!) }?.takeIf { it == expected }
    }

    /** Opens [streamId] with binary frames and sends [text], which the echo target sends back. */
    private fun AgentHarness.Pc.echoOverBinaryRelay(streamId: Int, text: String) {
        // The stream is opened before data is sent on it.
        socket.send(RelayBinaryFrame.encode("relay_open", streamId, "PC1"))
        socket.send(RelayBinaryFrame.encode("relay_data", streamId, "PC1", text.toByteArray()))
        relayText(streamId, text)
    }

    @Test
    fun pcJoiningShowsAndADroppedPhoneReconnects() {
        rig.startService()
        val first = rig.await("phone online") { phone() }
        rig.pc()
        rig.await("1 PC connected") { statuses().firstOrNull { it == "1 PC connected" } }
        assertTrue(rig.broadcasts(PhoneLinkService.ACTION_CLIENT_LIST_UPDATED).isNotEmpty())

        // 1006 is an abnormal close; the reconnect is checked by identity, not by query.
        first.closeConnection(1006, "dropped by the server")
        rig.await("phone back") { phone()?.takeIf { it !== first } }
    }

    @Test
    fun relayStreamsReachTheTargetAndComeBack() {
        rig.startService()
        val pc = rig.pc()
        pc.echoOverBinaryRelay(1, "binary")
        // A binary relay stream also marks the active transport as relay.
        assertEquals("relay", rig.prefs().getString("active_transport", null))

        // The JSON form of the relay carries base64 payloads without line breaks.
        pc.send(JSONObject().put("type", "relay_open").put("streamId", 2))
        pc.send(JSONObject().put("type", "relay_data").put("streamId", 2).put("payload", Base64.encodeToString("json".toByteArray(), Base64.NO_WRAP)))
        pc.relayText(2, "json")

        // While the target is still connecting: chunks that keep coming are sent on in order behind
        // the queued ones, and a stream closed before it connects leaves no connection.
        rig.stallTargets()
        // These connects wait on the stalled target.
        pc.socket.send(RelayBinaryFrame.encode("relay_open", 3, "PC1"))
        pc.socket.send(RelayBinaryFrame.encode("relay_open", 4, "PC1"))
        // Stream 4 is closed before its target connects.
        pc.socket.send(RelayBinaryFrame.encode("relay_close", 4, "PC1"))
        // About two seconds of chunks arrive while stream 3's target is still connecting.
        val sent = rig.streamChunks { pc.socket.send(RelayBinaryFrame.encode("relay_data", 3, "PC1", it.toByteArray())) }
        pc.relayText(3, sent)
        pc.echoOverBinaryRelay(5, "after")
        // Four open connections means streams 1, 2, 3 and 5, with none for stream 4.
        rig.await("streams 1, 2, 3 and 5 open") { rig.openTargets().takeIf { it == 4 } }

        // When the target hangs up, each stream is closed toward the PC with relay_close.
        rig.dropTargets()
        pc.relayFrame("relay_close", 1)
        pc.relayFrame("relay_close", 2)
    }

    @Test
    fun aPcLeavingClosesItsRelayStreams() {
        rig.startService()
        val pc = rig.pc()
        pc.echoOverBinaryRelay(1, "x")
        // The PC leaving becomes PeerLeft, which closes its relay bridge and so the target socket.
        pc.socket.close(1000, "bye")
        rig.await("target closed") { rig.openTargets().takeIf { it == 0 } }
    }

    @Test
    fun projectCommandsReachThePcAndItsAnswersComeBack() {
        rig.startService()
        val pc = rig.pc()
        fun command(action: String, vararg extras: Pair<String, String>) {
            // The requestId is the action name, so each PC message shows which command produced
            // it.
            val intent = Intent(rig.app, PhoneLinkService::class.java).setAction("dev.phonelink.agent.$action").putExtra("clientId", "PC1").putExtra("requestId", action)
            extras.forEach { (key, value) -> intent.putExtra(key, value) }
            rig.command(intent)
        }
        fun JSONObject.fields(vararg names: String) = names.map { optString(it) }

        command("REQUEST_PROJECTS")
        assertEquals(listOf("REQUEST_PROJECTS"), pc.expect("project_list_request").fields("requestId"))
        command("BROWSE_PROJECTS", "path" to "/src")
        assertEquals(listOf("BROWSE_PROJECTS", "/src"), pc.expect("project_browse").fields("requestId", "path"))
        command("ADD_PROJECT", "path" to "/src/app")
        assertEquals(listOf("ADD_PROJECT", "/src/app"), pc.expect("project_add").fields("requestId", "path"))
        command("RUN_PROJECT", "projectId" to "p1")
        assertEquals(listOf("RUN_PROJECT", "p1"), pc.expect("project_run").fields("requestId", "projectId"))
        command("REQUEST_PROJECT_STATUS", "projectId" to "p1")
        assertEquals(listOf("REQUEST_PROJECT_STATUS", "p1"), pc.expect("project_status_request").fields("requestId", "projectId"))
        command("CANCEL_PROJECT")
        assertEquals(listOf("CANCEL_PROJECT"), pc.expect("project_cancel").fields("requestId"))
        // The commands carry no target, so the session keeps the one it was started with.
        pc.echoOverBinaryRelay(1, "target kept")

        pc.send(JSONObject("""{"type":"project_list","requestId":"q1","projects":[{"id":"p1","name":"Demo"}]}"""))
        val list = rig.await("project list") { rig.broadcasts(PhoneLinkService.ACTION_PROJECT_LIST_UPDATED).firstOrNull() }
        assertEquals(listOf("PC1", "q1"), listOf(list.getStringExtra("clientId"), list.getStringExtra("requestId")))
        assertEquals("Demo", JSONArray(list.getStringExtra("projects")).getJSONObject(0).getString("name"))

        pc.send(JSONObject("""{"type":"project_browse_result","requestId":"q2","path":"/src","parentPath":"/","entries":[{"name":"app","path":"/src/app"}],"truncated":true}"""))
        val browse = rig.await("browse result") { rig.broadcasts(PhoneLinkService.ACTION_PROJECT_BROWSE_UPDATED).firstOrNull() }
        assertEquals(listOf("q2", "/src", "/"), listOf("requestId", "path", "parentPath").map { browse.getStringExtra(it) })
        assertEquals("/src/app", JSONArray(browse.getStringExtra("entries")).getJSONObject(0).getString("path"))
        assertTrue(browse.getBooleanExtra("truncated", false))

        pc.send(JSONObject("""{"type":"project_add_result","requestId":"q3","status":"ok","message":"added"}"""))
        val add = rig.await("add result") { rig.broadcasts(PhoneLinkService.ACTION_PROJECT_ADD_UPDATED).firstOrNull() }
        // The PC's "status" arrives as taskStatus, and its "message" arrives as status.
        assertEquals(listOf("q3", "ok", "added"), listOf("requestId", "taskStatus", "status").map { add.getStringExtra(it) })

        pc.send(JSONObject("""{"type":"project_run_status","requestId":"q4","projectId":"p1","status":"done","stage":"install","message":"installed","progress":100}"""))
        val run = rig.await("run status") { rig.broadcasts(PhoneLinkService.ACTION_PROJECT_RUN_UPDATED).firstOrNull { it.getStringExtra("requestId") == "q4" } }
        assertEquals(listOf("p1", "done", "install"), listOf("projectId", "taskStatus", "taskStage").map { run.getStringExtra(it) })
        // Run statuses are kept in phonelink_project_tasks under the PC's client id.
        val kept = JSONArray(rig.prefs("phonelink_project_tasks").getString("PC1", "[]")).getJSONObject(0)
        assertEquals(listOf("p1", "q4", "done"), kept.fields("projectId", "requestId", "status"))
    }

    @Test
    fun pcActivitySetsAndClearsTheActiveTransport() {
        rig.startService()
        val pc = rig.pc()
        pc.send(JSONObject().put("type", "activity").put("activity", "transport_relay").put("message", "relaying").put("progress", 50))
        // A transport_relay activity from the PC sets active_transport to relay.
        rig.await("relay transport") { rig.prefs().getString("active_transport", null)?.takeIf { it == "relay" } }
        val update = rig.broadcasts(PhoneLinkService.ACTION_ACTIVITY_UPDATED).single()
        assertEquals(listOf("transport_relay", "relaying"), listOf(update.getStringExtra("activity"), update.getStringExtra("status")))
        assertEquals(50, update.getIntExtra("progress", 0))

        pc.send(JSONObject().put("type", "activity").put("activity", "waiting").put("message", "idle"))
        // Any other activity clears it.
        rig.await("transport cleared") { rig.broadcasts(PhoneLinkService.ACTION_ACTIVITY_UPDATED).getOrNull(1) }
        assertEquals(null, rig.prefs().getString("active_transport", null))
    }

    @Test
    fun runStatusProgressIsClampedAndActivityWithoutProgressGivesMinusOne() {
        rig.startService()
        val pc = rig.pc()
        pc.send(JSONObject().put("type", "project_run_status").put("requestId", "q").put("projectId", "p").put("progress", 150))
        pc.send(JSONObject().put("type", "project_run_status").put("requestId", "r").put("projectId", "p").put("progress", -5))
        pc.send(JSONObject().put("type", "activity").put("activity", "busy"))
        rig.await("activity") { rig.broadcasts(PhoneLinkService.ACTION_ACTIVITY_UPDATED).firstOrNull() }
        // A default of 50 makes a missing progress extra show up.
        val runs = rig.broadcasts(PhoneLinkService.ACTION_PROJECT_RUN_UPDATED).associate { it.getStringExtra("requestId") to it.getIntExtra("progress", 50) }
        // 150 is clamped to 100 and -5 to 0.
        assertEquals(mapOf("q" to 100, "r" to 0), runs)
        // An activity sent without progress is broadcast with -1.
        assertEquals(-1, rig.broadcasts(PhoneLinkService.ACTION_ACTIVITY_UPDATED).single().getIntExtra("progress", 0))
    }
}
