package mirror

/** Forwards each frame timestamp to [MirrorSession.onFrame]. */
class FrameTickAdapter(
    private val session: MirrorSession
) : (Long) -> Unit {
    /**
     * Implementing (Long) -> Unit lets this be passed as a timestamp callback.
     */
    override fun invoke(frameTimeNanos: Long) {
        session.onFrame(frameTimeNanos)
    }
}
