/*
 * Adapts three kinds of Android callbacks so that each one only calls refreshState on the
 * PowerStateMonitor it was given. None of them reads its event's contents, so the monitor has to
 * re-read the state itself.
 */
package mirror

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/** Power-save mode changes. */
class ConfigChangeReceiver(private val monitor: PowerStateMonitor) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent is ignored, so any broadcast that reaches this receiver triggers a refresh.
        monitor.refreshState()
    }
}

/** Configuration changes and memory pressure. */
class MemoryPressureListener(private val monitor: PowerStateMonitor) : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) {
        monitor.refreshState()
    }

    @Deprecated("Deprecated in Android")
    override fun onLowMemory() {
        monitor.refreshState()
    }

    override fun onTrimMemory(level: Int) {
        // Every trim level triggers a refresh, not only the severe ones.
        monitor.refreshState()
    }
}

/** An Activity coming back to the front: the battery may have changed while it was away. */
class LifecycleTracker(private val monitor: PowerStateMonitor) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        monitor.refreshState()
    }

    /**
     * The other lifecycle events are deliberately left as no-ops.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
