/*
 * Plain value holder describing one project's identity, location, build target and availability.
 */
package dev.phonelink.agent

data class ProjectInfo(
    val id: String,
    val name: String,
    val root: String,
    val type: String,
    val module: String,
    val variant: String,
    val available: Boolean
)
