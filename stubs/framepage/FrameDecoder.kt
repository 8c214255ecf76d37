/*
 * Stand-in for the frame page's frame reader (see FramePageShadow): decodes the protobuf frames
 * that the SDK's mirror posts, by the schema written where MirrorSession encodes them.
 */
package framepage

import android.util.Base64

class DecodedNode(
    val id: Long, val parent: Long, val type: Int, val flags: Int, val style: String?,
    val idText: String?, val label: String?, val text: String?, val order: Int, val hash: Long,
) {
    /** One value of the node's style, such as "left" or "width", as written. */
    fun style(key: String): String? =
        style?.split(';')?.map { it.split(':', limit = 2) }?.firstOrNull { it[0] == key }?.getOrNull(1)
}

class DecodedFrame(
    val timeMs: Long, val replay: Boolean, val width: Int, val height: Int,
    val nodes: List<DecodedNode>,
    /** left, top, right, bottom, key */
    val rects: List<List<Long>>,
    /** type, x, y */
    val pointers: List<List<Long>>,
)

object FrameDecoder {
    fun decode(base64: String, replay: Boolean): DecodedFrame {
        val fields = Reader(Base64.decode(base64, Base64.NO_WRAP)).fields()
        // Takes the first value when a field repeats, whereas a protobuf parser keeps the last
        // value of a singular field.
        fun one(field: Int) = fields.firstOrNull { it.first == field }?.second as? Long ?: 0L
        fun all(field: Int) = fields.filter { it.first == field }.map { Reader(it.second as ByteArray).fields() }
        val nodes = all(5).map { node ->
            fun long(f: Int) = node.firstOrNull { it.first == f }?.second as? Long ?: 0L
            fun zig(f: Int) = long(f).let { (it ushr 1) xor -(it and 1) }
            fun str(f: Int) = (node.firstOrNull { it.first == f }?.second as? ByteArray)?.toString(Charsets.UTF_8)
            DecodedNode(zig(1), zig(2), long(3).toInt(), long(4).toInt(), str(5), str(6), str(7), str(8), long(9).toInt(), zig(10))
        }
        fun values(record: List<Pair<Int, Any>>, signed: Set<Int>) = record.sortedBy { it.first }.map { (f, v) ->
            val n = v as Long
            if (f in signed) (n ushr 1) xor -(n and 1) else n
        }
        check(one(2) == (if (replay) 1L else 0L)) { "frame message and frame disagree on replay" }
        return DecodedFrame(
            one(1), replay, one(3).toInt(), one(4).toInt(), nodes,
            all(6).map { values(it, setOf(1, 2, 3, 4)) },
            all(7).map { values(it, setOf(2, 3)) },
        )
    }

    /** Protobuf wire format: varints as Long, length-delimited fields as ByteArray. */
    private class Reader(private val bytes: ByteArray) {
        private var pos = 0

        private fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = bytes[pos++].toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        fun fields(): List<Pair<Int, Any>> {
            val out = ArrayList<Pair<Int, Any>>()
            while (pos < bytes.size) {
                val tag = varint().toInt()
                out.add(
                    (tag ushr 3) to when (tag and 7) {
                        0 -> varint()
                        2 -> varint().toInt().let { n -> bytes.copyOfRange(pos, pos + n).also { pos += n } }
                        else -> error("wire type ${tag and 7} is not in the frame schema")
                    },
                )
            }
            return out
        }
    }
}
