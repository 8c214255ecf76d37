package mirror

/** One encoded frame, and whether it is a replay frame rather than a DOM mirror frame. */
class EncodedFrameMessage(val bytes: ByteArray, val replay: Boolean)
