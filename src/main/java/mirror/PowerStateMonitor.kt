/*
 * start registers component callbacks, lifecycle callbacks, a power-save broadcast receiver and,
 * on API 29 and up, a thermal listener, then reads the state once. stop undoes each registration.
 * Both are guarded by active, so repeating either call does nothing. The helper objects are
 * constructed with this monitor, and the thermal listener calls refreshState directly.
 * refreshState gathers three values and writes them to the tuner in one locked block.
 */
package mirror

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.lang.ref.WeakReference

/**
 * Watches power-save mode, thermal status, component callbacks and the
 * activity lifecycle, and writes the current power state (power-save mode,
 * thermal status, low battery while not charging) into the session's
 * [MirrorSession.qualityTuner].
 *
 * The application and the session are both held through weak references.
 */
class PowerStateMonitor(
    application: Application,
    session: MirrorSession
) {
    /**
     * If the application is collected, start and stop return without changes. If the session is
     * collected, refreshState returns before writing.
     */
    private val appRef      = WeakReference(application)
    private val sessionRef  = WeakReference(session)
    /**
     * Set only after all registrations in start and cleared at the end of stop. Both methods check
     * it first.
     */
    var active = false
    /**
     * Null if the cast fails. Every use is a safe call, so power-save then reads false and thermal
     * reads 0.
     */
    private val powerManager = application.getSystemService(Context.POWER_SERVICE) as? PowerManager

    private val powerSaveReceiver = ConfigChangeReceiver(this)

    private val componentCallbacks = MemoryPressureListener(this)

    private val lifecycleCallbacks = LifecycleTracker(this)

    /**
     * Created only on API 29 (Q) and up. Each status change re-reads the whole state instead of
     * using the reported value.
     */
    private val thermalListener: PowerManager.OnThermalStatusChangedListener? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            PowerManager.OnThermalStatusChangedListener { refreshState() }
        else null

    fun start() {
        if (active) return
        val app = appRef.get() ?: return

        app.registerComponentCallbacks(componentCallbacks)
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // A failure here is swallowed. start continues and still marks the monitor active.
        try {
            app.registerReceiver(powerSaveReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        } catch (_: Throwable) {}

        val l = thermalListener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && l != null) {
            try { powerManager?.addThermalStatusListener(l) } catch (_: Throwable) {}
        }

        // Fills the tuner with current values without waiting for a callback.
        refreshState()
        active = true
    }

    fun stop() {
        if (!active) return
        val app = appRef.get() ?: return

        // Each unregister is wrapped separately, so one failure, such as an unregistered receiver
        // throwing, does not skip the others.
        try { app.unregisterComponentCallbacks(componentCallbacks) } catch (_: Throwable) {}
        try { app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks) } catch (_: Throwable) {}
        try { app.unregisterReceiver(powerSaveReceiver) } catch (_: Throwable) {}
        val l = thermalListener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && l != null) {
            try { powerManager?.removeThermalStatusListener(l) } catch (_: Throwable) {}
        }

        active = false
    }

    fun refreshState() {
        val pm = powerManager
        // isPowerSaveMode needs API 21. Older devices, a null manager or an exception all give
        // false.
        val saveMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                try { pm?.isPowerSaveMode == true } catch (_: Throwable) { false }

        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // On API levels below 29, or on failure, thermal status is 0. Negative values are
            // clamped to 0 when written.
            try { pm?.currentThermalStatus ?: 0 } catch (_: Throwable) { 0 }
        else 0

        // With the session gone, nothing is written.
        val session = sessionRef.get() ?: return

        // Low battery: at most 15 % and not charging or full.
        val ctx = appRef.get()
        val lowBattery = ctx != null && try {
            // Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
            // registering anything.
            val batteryStatus = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Example: level 30 of scale 200 gives 3000/200 = 15, which counts as low. Level 32
            // gives 16, which does not. Missing extras (-1) or a zero scale give false.
            if (level < 0 || scale <= 0 || charging) false
            else (level * 100 / scale) <= 15
        } catch (_: Throwable) { false }

        val tuner = session.qualityTuner
        // The three fields are written together under the tuner's lock, so a reader that also
        // locks the tuner never sees old and new values mixed.
        synchronized(tuner) {
            tuner.isPowerSaveMode = saveMode
            tuner.thermalStatus = thermal.coerceAtLeast(0)
            tuner.isLowBattery = lowBattery
        }
    }
}
