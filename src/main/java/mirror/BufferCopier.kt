package mirror

/** Moves the bytes written so far in one [ProtoWriter] into another and
 * clears the source. Only the source is locked during the copy. */
object BufferCopier {

    fun copyFrom(source: ProtoWriter, target: ProtoWriter) {
        synchronized(source) {
            // An empty source returns at once, so nothing is copied or cleared.
            if (source.isEmpty) return
            val pos = source.buffer.position()
            if (pos != 0) {
                // Called before put so that target has room for pos bytes.
                target.ensureRemaining(pos)
                // flip exposes bytes 0 until pos for reading.
                source.buffer.flip()
                target.buffer.put(source.buffer)
                source.buffer.clear()
            }
            source.buffer.clear()
        }
    }
}
