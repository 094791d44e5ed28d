/*
 * Converts relay frames to a binary wire format and back. The 12-byte header holds four magic
 * bytes, a type code, a version byte, a big-endian stream id and a two-byte clientId length. The
 * UTF-8 clientId and then the payload follow the header. encode and decode each hold the same
 * type-code table, so the two must be changed together. decode returns null for any frame it
 * cannot parse.
 */
package dev.phonelink.agent

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal object RelayBinaryFrame {
    /**
     * Header offsets: 0 to 3 are magic, 4 is the type, 5 is the version, 6 to 9 are the streamId,
     * and 10 to 11 are the clientId length.
     */
    private const val HEADER_SIZE = 12
    private val MAGIC = byteArrayOf('P'.code.toByte(), 'L'.code.toByte(), 'R'.code.toByte(), '1'.code.toByte())

    data class Decoded(
        val type: String,
        val streamId: Int,
        val clientId: String,
        val payload: ByteArray?,
        val message: String?
    )

    fun encode(
        type: String,
        streamId: Int,
        clientId: String,
        payload: ByteArray = ByteArray(0),
        message: String? = null
    ): ByteString {
        val typeCode = when (type) {
            "relay_open" -> 1
            "relay_data" -> 2
            "relay_close" -> 3
            "relay_error" -> 4
            "file_chunk" -> 5
            else -> error("unsupported relay frame type: $type")
        }
        val clientIdBytes = clientId.toByteArray(StandardCharsets.UTF_8)
        // The length is stored in two bytes. toShort wraps values above 0x7FFF to negative, but
        // decode reads the field unsigned, so lengths up to 65535 round-trip intact.
        require(clientIdBytes.size <= 0xFFFF) { "clientId too long" }
        // For relay_error the payload argument is ignored, and the message text, or a default
        // text, is sent instead.
        val payloadBytes = when (type) {
            "relay_error" -> (message ?: "remote relay stream error").toByteArray(StandardCharsets.UTF_8)
            else -> payload
        }
        // ByteBuffer writes big-endian by default, which matches readInt and readShort. For
        // example, clientId "ab" with a 3-byte payload gives 12 + 2 + 3 = 17 bytes.
        val buffer = ByteBuffer.allocate(HEADER_SIZE + clientIdBytes.size + payloadBytes.size)
        buffer.put(MAGIC)
        buffer.put(typeCode.toByte())
        buffer.put(1)
        buffer.putInt(streamId)
        buffer.putShort(clientIdBytes.size.toShort())
        buffer.put(clientIdBytes)
        buffer.put(payloadBytes)
        return buffer.array().toByteString()
    }

    fun decode(bytes: ByteString): Decoded? {
        if (bytes.size < HEADER_SIZE) return null
        for (index in MAGIC.indices) {
            if (bytes[index] != MAGIC[index]) return null
        }
        val type = when (bytes.unsignedByte(4)) {
            1 -> "relay_open"
            2 -> "relay_data"
            3 -> "relay_close"
            4 -> "relay_error"
            5 -> "file_chunk"
            else -> return null
        }
        // The version byte at 5 is read by neither side during decode.
        val streamId = bytes.readInt(6)
        val clientIdLength = bytes.readShort(10)
        val clientIdStart = HEADER_SIZE
        val clientIdEnd = clientIdStart + clientIdLength
        // This rejects lengths that run past the end of the frame, so substring is never called
        // out of range.
        if (streamId <= 0 || clientIdEnd > bytes.size) return null
        val clientId = String(bytes.substring(clientIdStart, clientIdEnd).toByteArray(), StandardCharsets.UTF_8)
        // The payload has no length field and takes all bytes after the clientId. For relay_open
        // and relay_close these bytes are dropped below.
        val payloadBytes = bytes.substring(clientIdEnd, bytes.size).toByteArray()
        // Only data-carrying frames keep the payload; error frames carry it as a text message.
        val payload = if (type == "relay_data" || type == "file_chunk") payloadBytes else null
        val message = if (type == "relay_error") String(payloadBytes, StandardCharsets.UTF_8) else null
        return Decoded(type, streamId, clientId, payload, message)
    }

    /**
     * The mask removes sign extension, so byte -1 becomes 255.
     */
    private fun ByteString.unsignedByte(index: Int): Int = this[index].toInt() and 0xFF

    private fun ByteString.readShort(index: Int): Int {
        return (unsignedByte(index) shl 8) or unsignedByte(index + 1)
    }

    /**
     * This reads big-endian: bytes 00 00 01 02 give 258.
     */
    private fun ByteString.readInt(index: Int): Int {
        return (unsignedByte(index) shl 24) or
            (unsignedByte(index + 1) shl 16) or
            (unsignedByte(index + 2) shl 8) or
            unsignedByte(index + 3)
    }
}
