package mirror

import java.nio.ByteBuffer

/**
 * Writes protobuf wire format into a [ByteBuffer] that grows as needed. A nested record is written
 * into a scratch writer first, then moved in after its length with [writeMessage].
 */
class ProtoWriter(capacity: Int = 256) {
    var buffer: ByteBuffer = ByteBuffer.allocate(capacity)

    val isEmpty: Boolean get() = buffer.position() == 0

    /** Makes room for [bytes] more bytes, keeping what is written. */
    fun ensureRemaining(bytes: Int) {
        if (buffer.remaining() >= bytes) return
        val grown = ByteBuffer.allocate(maxOf(buffer.capacity() * 2, buffer.position() + bytes))
        buffer.flip()
        grown.put(buffer)
        buffer = grown
    }

    private fun writeRawVarint(value: Long) {
        ensureRemaining(10)
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            buffer.put(((v and 0x7F) or 0x80).toByte())
            v = v ushr 7
        }
        buffer.put(v.toByte())
    }

    private fun writeTag(field: Int, wireType: Int) = writeRawVarint((field shl 3 or wireType).toLong())

    fun writeVarint(field: Int, value: Long) {
        writeTag(field, 0)
        writeRawVarint(value)
    }

    /** A signed value, zigzag-encoded so that small negative numbers stay short. */
    fun writeSigned(field: Int, value: Long) = writeVarint(field, (value shl 1) xor (value shr 63))

    fun writeBool(field: Int, value: Boolean) = writeVarint(field, if (value) 1 else 0)

    /** Writes [length] chars of [text] from [start] as UTF-8; a negative start writes nothing. */
    fun writeString(field: Int, text: CharSequence, start: Int, length: Int) {
        if (start < 0) return
        val bytes = text.subSequence(start, start + length).toString().toByteArray(Charsets.UTF_8)
        writeTag(field, 2)
        writeRawVarint(bytes.size.toLong())
        ensureRemaining(bytes.size)
        buffer.put(bytes)
    }

    /** Writes what [scratch] holds as a nested record, and leaves [scratch] empty. */
    fun writeMessage(field: Int, scratch: ProtoWriter) {
        writeTag(field, 2)
        writeRawVarint(scratch.buffer.position().toLong())
        BufferCopier.copyFrom(scratch, this)
    }

    fun toByteArray(): ByteArray = buffer.array().copyOf(buffer.position())
}
