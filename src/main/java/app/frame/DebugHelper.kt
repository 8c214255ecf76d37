package app.frame

/**
 * Called right before a mirror warning. The warning goes to RemoteLogger, which needs nothing set
 * up first, so both steps are empty.
 */
internal object DebugHelper {
    fun ensureInit() {}

    fun prepare() {}
}
