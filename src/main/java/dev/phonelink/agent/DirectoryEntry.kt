/*
 * Immutable value for one listed entry, holding its name, path, kind string and two boolean flags.
 */
package dev.phonelink.agent

data class DirectoryEntry(
    val name: String,
    val path: String,
    val kind: String,
    val readable: Boolean,
    val projectHint: Boolean
)
