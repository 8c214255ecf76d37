package app.render

import android.view.View
import mirror.RecordBuffer
import mirror.RectCollector

/**
 * Encodes one view of a frame into a [RecordBuffer]; the arguments and the result are those of
 * [ViewEncoder.encodeView]. [renderState] collects the masked rects, or is null.
 */
interface FrameRenderer {
    val renderState: RectCollector?

    fun computeAnimationDuration(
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
    ): Long
}
