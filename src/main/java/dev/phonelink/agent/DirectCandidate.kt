/*
 * Holds one network endpoint with its interface and private or VPN flags.
 */
package dev.phonelink.agent

/**
 * Equality and hashing compare all six fields, so identical candidates match.
 */
data class DirectCandidate(
    val address: String,
    val port: Int,
    val family: String,
    val interfaceName: String,
    val privateAddress: Boolean,
    val vpn: Boolean,
)
