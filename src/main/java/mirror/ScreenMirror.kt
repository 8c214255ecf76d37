package mirror

import android.app.Activity
import android.view.Window
import app.frame.RenleraWebView

/** The frame's screen mirror: one [MirrorSession] and the power monitor of its current attach. */
class ScreenMirror(frame: RenleraWebView) {
    val session = MirrorSession(WebTransportChannel(frame))
    var lifecycleHook: PowerStateMonitor? = null

    /** Starts the session on [window], or on the Activity's own window when it is null. */
    fun attach(activity: Activity, window: Window?) {
        session.start(window ?: activity.window)
        lifecycleHook = PowerStateMonitor(activity.application, session).also { it.start() }
    }

    /** Makes the next frame go out whole, even when nothing in it changed. */
    fun clearRecording() {
        session.clearRecording()
    }
}
