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

    fun encodeView(
        buf: RecordBuffer,
        view: View,
        parent: View?,
        parentId: Long,
        depth: Int,
        windowIndex: Int,
        isRoot: Boolean,
        viewportWidth: Int,
        viewportHeight: Int,
        parentWindowLeft: Int,
        parentWindowTop: Int,
        parentOriginKnown: Boolean,
        parentIsViewGroupExact: Boolean
    ): Long
}
