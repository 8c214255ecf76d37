package mirror

/** Turns the power state that [PowerStateMonitor] writes into the time between two frames. */
class QualityTuner {
    var isThrottled = false
    var throttleCount = 0
    var isLowPower = false

    /**
     * The base interval, and once more for power-save mode, for each thermal level and for a low
     * battery.
     */
    val intervalNanos: Long
        get() = synchronized(this) {
            val steps = 1 + (if (isThrottled) 1 else 0) + throttleCount + (if (isLowPower) 1 else 0)
            BASE_INTERVAL_NANOS * steps
        }

    companion object {
        const val BASE_INTERVAL_NANOS = 100_000_000L
    }
}
