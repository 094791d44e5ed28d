/*
 * Defines the closed set of immutable messages the agent's signaling layer passes around, each a
 * data class whose equality, hashing and copy come from its constructor fields. Twelve of the
 * sixteen variants carry fromClientId so a handler can tell which remote client sent them.
 */
package dev.phonelink.agent

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Being sealed, a when over SignalMessage used as an expression must cover every variant or have
 * an else branch, so adding a variant breaks such handlers until they handle it.
 */
sealed class SignalMessage {
    /**
     * iceServers defaults to an empty list and iceTransportPolicy to "all", so a caller may leave
     * both out.
     */
    data class Description(
        val description: SessionDescription,
        val fromClientId: String,
        val iceServers: List<IceServerInfo> = emptyList(),
        val iceTransportPolicy: String = "all"
    ) : SignalMessage()

    /**
     * fromClientId has no default, so every candidate must name the client it came from.
     */
    data class Candidate(
        val candidate: IceCandidate,
        val fromClientId: String
    ) : SignalMessage()

    /**
     * Info is one of the two variants without a sender id.
     */
    data class Info(val type: String) : SignalMessage()

    /**
     * Generated equals and hashCode compare payloadBytes by array identity, not content, so two
     * frames with equal bytes are not equal.
     */
    data class RelayFrame(
        val type: String,
        val streamId: Int,
        val payload: String?,
        val payloadBytes: ByteArray?,
        val message: String?,
        val fromClientId: String
    ) : SignalMessage()

    data class ProjectList(
        val requestId: String,
        val projects: List<ProjectInfo>,
        val fromClientId: String
    ) : SignalMessage()

    data class ClientList(
        val clients: List<ClientInfo>
    ) : SignalMessage()

    data class DirectProbe(
        val fromClientId: String
    ) : SignalMessage()

    data class DirectStop(
        val fromClientId: String
    ) : SignalMessage()

    data class ProjectBrowseResult(
        val requestId: String,
        val path: String,
        val parentPath: String,
        val entries: List<DirectoryEntry>,
        val truncated: Boolean,
        val error: String,
        val fromClientId: String
    ) : SignalMessage()

    data class ProjectAddResult(
        val requestId: String,
        val status: String,
        val message: String,
        val project: ProjectInfo?,
        val fromClientId: String
    ) : SignalMessage()

    /**
     * size is a Long, so offers may describe files larger than Int can count, while chunkSize
     * stays an Int.
     */
    data class FileOffer(
        val requestId: String,
        val fileId: String,
        val streamId: Int,
        val name: String,
        val size: Long,
        val sha256: String,
        val purpose: String,
        val chunkSize: Int,
        val fromClientId: String
    ) : SignalMessage()

    data class FileCancel(
        val requestId: String,
        val fileId: String,
        val streamId: Int,
        val fromClientId: String
    ) : SignalMessage()

    data class ProjectRunStatus(
        val requestId: String,
        val projectId: String,
        val status: String,
        val stage: String,
        val message: String,
        val progress: Int,
        val fromClientId: String
    ) : SignalMessage()

    data class Activity(
        val activity: String,
        val message: String,
        val progress: Int,
        val fromClientId: String
    ) : SignalMessage()

    /**
     * These pair a role with clientId rather than fromClientId.
     */
    data class PeerJoined(val role: String, val clientId: String) : SignalMessage()
    data class PeerLeft(val role: String, val clientId: String) : SignalMessage()
}
