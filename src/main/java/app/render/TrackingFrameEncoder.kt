package app.render

import android.view.View
import mirror.RecordBuffer
import mirror.RectCollector

/** Renderer that owns a [RectCollector], passes it to every encode and
 * exposes it as [renderState]. */
class TrackingFrameEncoder : FrameRenderer {

    /**
     * Created once per encoder and passed to every encode call. renderState returns this same
     * object.
     */
    val tracker: RectCollector = RectCollector()

    override val renderState: RectCollector get() = tracker

    override fun computeAnimationDuration(
        buf: RecordBuffer,
        root: View,
        overlay: View?,
        time: Long,
        flags: Int,
        animFlags: Int,
        depth: Boolean,
        clipIdx: Int,
        armIdx: Int,
        actionIdx: Int,
        rootIdx: Int,
        dropKnown: Boolean,
        filterHinted: Boolean
    ): Long {
        // Same call as PlainFrameEncoder, except for the flags false, true, true and the tracker
        // passed in place of null.
        return ViewEncoder.encodeView(
            buf, root, overlay, time,
            flags, animFlags, depth, clipIdx, armIdx,
            false, true, true, tracker,
            actionIdx, rootIdx, dropKnown, filterHinted
        )
    }
}
