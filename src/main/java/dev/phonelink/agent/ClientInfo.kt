package dev.phonelink.agent

/**
 * One PC as the signal server lists it; connectedAt is the server's epoch milliseconds, 0 when
 * unknown.
 */
data class ClientInfo(
    val clientId: String,
    val label: String,
    val online: Boolean,
    val connectedAt: Long
)
