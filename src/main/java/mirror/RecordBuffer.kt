package mirror

import android.view.View
import java.lang.reflect.Method
import java.util.WeakHashMap

/**
 * One frame's node records. Strings are kept in [styleBuffer] and [textBuffer] (ids,
 * labels and texts); a record holds their start and length, -1 and 0 when absent.
 */
class RecordBuffer {
    class Record(
        val id: Long,
        val parent: Long,
        val type: Byte,
        val flags: Byte,
        val styleStart: Int,
        val styleLength: Int,
        val idStart: Int,
        val idLength: Int,
        val labelStart: Int,
        val labelLength: Int,
        val textStart: Int,
        val textLength: Int,
        val order: Int,
        val hash: Long,
    )

    val records = ArrayList<Record>()
    val styleBuffer = StringBuilder()
    val textBuffer = StringBuilder()
    /** Explicit node ids met in this frame, to find duplicates. */
    val seen = HashSet<Long>()
    /** Set when something changes that the records' hashes do not show, such as an animation. */
    var dirty = false

    /** Adds a record and returns its index. */
    fun append(
        id: Long,
        parent: Long,
        type: Byte,
        flags: Byte,
        styleStart: Int,
        styleLength: Int,
        idStart: Int,
        idLength: Int,
        labelStart: Int,
        labelLength: Int,
        textStart: Int,
        textLength: Int,
        order: Int,
        hash: Long,
    ): Int {
        records.add(
            Record(
                id, parent, type, flags, styleStart, styleLength, idStart, idLength,
                labelStart, labelLength, textStart, textLength, order, hash,
            ),
        )
        return records.size - 1
    }

    fun clear() {
        records.clear()
        styleBuffer.setLength(0)
        textBuffer.setLength(0)
        seen.clear()
        dirty = false
    }

    /**
     * RecyclerView reflection, so that list items keep their node ids by adapter position without a
     * RecyclerView dependency. Each handle is null where the class or method is missing.
     */
    companion object {
        val recyclerViewClass: Class<*>? = try {
            Class.forName("androidx.recyclerview.widget.RecyclerView")
        } catch (_: Throwable) {
            null
        }

        val childAdapterPositionMethod: Lazy<Method?> = lazy {
            try {
                recyclerViewClass?.getMethod("getChildAdapterPosition", View::class.java)
            } catch (_: Throwable) {
                null
            }
        }

        val getAdapterMethod: Lazy<Method?> = lazy {
            try {
                recyclerViewClass?.getMethod("getAdapter")
            } catch (_: Throwable) {
                null
            }
        }

        /** RecyclerView to its adapter's item-id handle, or [ListenerMethod.EMPTY]. */
        val itemIdHandles = WeakHashMap<View, ListenerMethod>()

        /** Adapter class to its hasStableIds method. */
        val hasStableIdsMethods = HashMap<Class<*>, Method?>()

        /** Adapter class to its getItemId method. */
        val getItemIdMethods = HashMap<Class<*>, Method?>()
    }
}

/** A method to call on [target], used only when [enabled]. */
class ListenerMethod(val enabled: Boolean, val target: Any?, val method: Method?) {
    companion object {
        val EMPTY = ListenerMethod(false, null, null)
    }
}
