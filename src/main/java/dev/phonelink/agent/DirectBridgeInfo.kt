package dev.phonelink.agent

/**
 * What a PC needs to reach the direct TCP listener: its port, the handshake token and the
 * addresses it may be reached at.
 */
data class DirectBridgeInfo(
    val port: Int,
    val token: String,
    val candidates: List<DirectCandidate>
)
