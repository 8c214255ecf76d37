/*
 * Reports touches on a window to the PointerEmitter by replacing the window's callback with a
 * wrapper, so each touch passes through handleEvent before it reaches the app. attach saves the
 * callback it replaces, and detach puts it back. handleEvent reduces events to down (0), move (1)
 * or up/cancel (2) and limits moves to one per 33 ms. It also drops events that filter rejects or
 * that land on a sensitive view.
 */
package mirror

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.frame.DebugHelper
import app.frame.RemoteLogger
import app.privacy.SensitiveViews
import java.lang.ref.WeakReference

internal class TouchTracker(private val onPointer: PointerEmitter) {

    /**
     * Returning true for a raw screen point suppresses that event.
     */
    var filter: ((rawX: Int, rawY: Int) -> Boolean)? = null

    private var windowRef: WeakReference<Window>? = null
    private var viewRef: WeakReference<View?>? = null
    /**
     * Put back by detach only while the window still holds this tracker's own wrapper; if another
     * callback has replaced the wrapper, the window's callback is left unchanged.
     */
    private var originalCallback: Window.Callback? = null
    private val location = IntArray(2)
    private var lastMoveTime = 0L

    /** Puts a wrapper in front of [window]'s callback so that touches on [view] are reported. */
    fun attach(window: Window, view: View?) {
        windowRef = WeakReference(window)
        viewRef = WeakReference(view)
        originalCallback = window.callback
        window.callback = WindowCallbackWrapper(this, originalCallback)
    }

    fun detach() {
        // If the window has already been collected, nothing is reset and the saved references stay
        // set.
        val window = windowRef?.get() ?: return
        runCatching {
            val current = window.callback
            if (current is WindowCallbackWrapper && current.tracker === this) {
                window.callback = originalCallback
            }
        }.onFailure { t ->
            DebugHelper.ensureInit()
            RemoteLogger.warn(
                "Mirror",
                "TouchTracker.detach failed: ${t::class.java.simpleName}",
            )
        }
        windowRef = null
        viewRef = null
        originalCallback = null
    }

    internal companion object {
        fun handleEvent(tracker: TouchTracker, event: MotionEvent) {
            val type: Int = when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> 0
                MotionEvent.ACTION_MOVE -> 1
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> 2
                else -> return
            }
            if (type == 1) {
                val now = SystemClock.uptimeMillis()
                // A move within 33 ms of the previous accepted move is dropped. The time is
                // updated before the filter runs, so moves the filter later rejects also restart
                // the 33 ms window.
                if (now - tracker.lastMoveTime < 33) return
                tracker.lastMoveTime = now
            }
            val view = tracker.viewRef?.get() ?: return
            val rawX = event.rawX.toInt()
            val rawY = event.rawY.toInt()

            val f = tracker.filter
            if (f != null && f(rawX, rawY)) return

            runCatching {
                var current: View = view
                // Descends from the tracked view to the topmost visible child containing the
                // point, trying children from the last index first. Because runCatching is inline,
                // the return on a sensitive view leaves handleEvent, so no pointer is sent.
                while (true) {
                    if (SensitiveViews.isSensitive(current)) return
                    val group = current as? ViewGroup ?: break
                    val next = (group.childCount - 1 downTo 0).firstNotNullOfOrNull { idx ->
                        val child = group.getChildAt(idx)
                        if (child == null || child.visibility != View.VISIBLE) return@firstNotNullOfOrNull null
                        child.getLocationOnScreen(tracker.location)
                        val startX = tracker.location[0]
                        val startY = tracker.location[1]
                        if (rawX <= startX + child.width && startX <= rawX &&
                            rawY <= startY + child.height && startY <= rawY
                        ) child else null
                    }
                    current = next ?: break
                }
            }

            tracker.onPointer(type, rawX, rawY)
        }
    }
}
