package mirror

/** Turns the power state that [PowerStateMonitor] writes into the time between two frames. */
class QualityTuner {
    var isPowerSaveMode = false
    var thermalStatus = 0
    var isLowBattery = false

    /**
     * The base interval, and once more for power-save mode, for each thermal level and for a low
     * battery.
     */
    val intervalNanos: Long
        get() = synchronized(this) {
            val steps = 1 + (if (isPowerSaveMode) 1 else 0) + thermalStatus + (if (isLowBattery) 1 else 0)
            BASE_INTERVAL_NANOS * steps
        }

    companion object {
        const val BASE_INTERVAL_NANOS = 100_000_000L
    }
}
