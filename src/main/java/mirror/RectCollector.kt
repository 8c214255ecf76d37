package mirror

/**
 * The masked rects of one frame, in window pixels: four ints each in [rects], and one key each in
 * [keys] (`windowIndex shl 1 or flat`). [count] is the number of ints in use.
 */
class RectCollector {
    var rects = IntArray(64)
    var keys = IntArray(16)
    var count = 0

    fun addRect(left: Int, top: Int, right: Int, bottom: Int, windowIndex: Int, flat: Boolean) {
        if (count + 4 > rects.size) {
            rects = rects.copyOf(rects.size * 2)
            keys = keys.copyOf(rects.size / 4)
        }
        rects[count] = left
        rects[count + 1] = top
        rects[count + 2] = right
        rects[count + 3] = bottom
        keys[count / 4] = windowIndex shl 1 or (if (flat) 1 else 0)
        count += 4
    }

    fun clear() {
        count = 0
    }
}
