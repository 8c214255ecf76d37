package mirror

/** Hands each encoded frame message to [WebTransportChannel.postFrame]. */
class FramePoster(
    private val channel: WebTransportChannel
) : (EncodedFrameMessage) -> Unit {
    /**
     * Implementing the function type lets this be passed as a frame callback.
     */
    override fun invoke(payload: EncodedFrameMessage) {
        channel.postFrame(payload)
    }
}
