/*
 * Unit tests of the byte writers behind the mirror's frames. ProtoWriter writes protobuf fields
 * into a buffer, and BufferCopier moves one writer's bytes to the end of another's.
 */
package mirror

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameWireTest {
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun signedValuesAreZigzagAndNestedRecordsCarryTheirLength() {
        // Field 1 with zigzag encoding: -1 becomes 1, 1 becomes 2, and -65 becomes 129, written as
        // 0x81 0x01, each after the tag 0x08. Field 2 holds 300 as 0xAC 0x02 after the tag 0x10.
        val out = ProtoWriter(4)
        out.writeSigned(1, -1)
        out.writeSigned(1, 1)
        out.writeSigned(1, -65)
        out.writeVarint(2, 300)
        val nested = ProtoWriter(4)
        // This writes the 3 chars from index 1 of "xabc", which gives "abc". A start of -1 marks
        // an absent string, so field 2 is never written.
        nested.writeString(1, "xabc", 1, 3)
        nested.writeString(2, "skipped", -1, 0)
        // Tag 0x1A is field 3, length-delimited, followed by the nested length of 5 bytes: 0x0A,
        // 0x03 and "abc".
        out.writeMessage(3, nested)
        assertArrayEquals(
            bytes(0x08, 0x01, 0x08, 0x02, 0x08, 0x81, 0x01, 0x10, 0xAC, 0x02, 0x1A, 0x05, 0x0A, 0x03, 'a'.code, 'b'.code, 'c'.code),
            out.toByteArray(),
        )
        // Writing the nested message into out leaves the nested writer empty.
        assertTrue(nested.isEmpty)
    }

    @Test
    fun bufferCopierMovesTheBytesGrowsTheTargetAndClearsTheSource() {
        val source = ProtoWriter(64)
        // Forty fields, each a 0x08 tag and a single byte for values 0 to 39, make 80 bytes.
        repeat(40) { source.writeVarint(1, it.toLong()) }
        val target = ProtoWriter(2)
        target.writeVarint(15, 1)
        BufferCopier.copyFrom(source, target)
        assertTrue(source.isEmpty)
        // 2 bytes of field 15 (tag 0x78, value 1) plus the 80 copied bytes give 82, past the
        // target's capacity of 2.
        assertEquals(82, target.buffer.position())
        assertArrayEquals(bytes(0x78, 0x01, 0x08, 0x00, 0x08, 0x01), target.toByteArray().copyOf(6))
        // The source is empty now, so a second copy adds nothing.
        BufferCopier.copyFrom(source, target)
        assertEquals(82, target.buffer.position())
    }
}
