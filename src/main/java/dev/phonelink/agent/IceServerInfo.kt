/*
 * Immutable value for one ICE server: its URLs, plus a username and credential that may be null.
 */
package dev.phonelink.agent

data class IceServerInfo(
    val urls: List<String>,
    val username: String?,
    val credential: String?
)
