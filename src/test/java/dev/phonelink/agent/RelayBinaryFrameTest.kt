package dev.phonelink.agent

import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RelayBinaryFrameTest {
    @Test
    fun layoutIsMagicTypeVersionStreamClientIdThenPayload() {
        // Layout: 4-byte magic "PLR1", type byte (2 for relay_data), version 1, stream id
        // 0x01020304 big-endian, client id length 0x0002, "ab", then the payload.
        val frame = RelayBinaryFrame.encode("relay_data", 0x01020304, "ab", byteArrayOf(7, 8, 9)).toByteArray()
        assertArrayEquals(
            byteArrayOf('P'.code.toByte(), 'L'.code.toByte(), 'R'.code.toByte(), '1'.code.toByte(), 2, 1, 1, 2, 3, 4, 0, 2, 'a'.code.toByte(), 'b'.code.toByte(), 7, 8, 9),
            frame
        )
        val decoded = RelayBinaryFrame.decode(frame.toByteString())!!
        assertEquals(listOf("relay_data", 0x01020304, "ab"), listOf(decoded.type, decoded.streamId, decoded.clientId))
        assertArrayEquals(byteArrayOf(7, 8, 9), decoded.payload)

        // relay_error carries a text message and no payload.
        val error = RelayBinaryFrame.decode(RelayBinaryFrame.encode("relay_error", 5, "pc", byteArrayOf(1), "refused"))!!
        assertEquals("refused", error.message)
        assertNull(error.payload)
    }

    @Test
    fun badMagicStreamZeroShortFramesAndOverlongClientIdsAreRefused() {
        val good = RelayBinaryFrame.encode("relay_open", 3, "pc").toByteArray()
        assertNull(RelayBinaryFrame.decode(good.copyOf().also { it[0] = 'X'.code.toByte() }.toByteString()))
        // Stream ids must be positive.
        assertNull(RelayBinaryFrame.decode(RelayBinaryFrame.encode("relay_open", 0, "pc")))
        assertNull(RelayBinaryFrame.decode(RelayBinaryFrame.encode("relay_open", -1, "pc")))
        // Eleven bytes end inside the client id length field, which spans bytes 10 and 11.
        assertNull(RelayBinaryFrame.decode(good.copyOf(11).toByteString()))
        // A length of 9 claims more client id bytes than follow.
        assertNull(RelayBinaryFrame.decode(good.copyOf().also { it[11] = 9 }.toByteString()))
        // Byte 4 is the type; a type byte of 9 is refused.
        assertNull(RelayBinaryFrame.decode(good.copyOf().also { it[4] = 9 }.toByteString()))
    }
}
