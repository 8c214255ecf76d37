package app.render

import android.view.View
import mirror.RecordBuffer
import mirror.RectCollector

/** Renderer that keeps no [RectCollector]: [renderState] is always null and
 * views are encoded without one. */
class PlainFrameEncoder : FrameRenderer {

    override val renderState: RectCollector? = null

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
        // Passes true, false, false and a null collector where TrackingFrameEncoder passes false,
        // true, true and its tracker. All other arguments go through unchanged.
        return ViewEncoder.encodeView(
            buf, root, overlay, time,
            flags, animFlags, depth, clipIdx, armIdx,
            true, false, false, null,
            actionIdx, rootIdx, dropKnown, filterHinted
        )
    }
}
