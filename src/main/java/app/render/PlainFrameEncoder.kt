/*
 * Encodes one view into a RecordBuffer by delegating to ViewEncoder.encodeView, passing every
 * caller argument through unchanged and adding a fixed flag set with no collector.
 */
package app.render

import android.view.View
import mirror.RecordBuffer
import mirror.RectCollector

/** Renderer that keeps no [RectCollector]: [renderState] is always null and
 * views are encoded without one. */
class PlainFrameEncoder : FrameRenderer {

    override val renderState: RectCollector? = null

    override fun encodeView(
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
    ): Long {
        // Only the three flags after viewportHeight and the null collector are chosen here: true,
        // false, false, the inverse of TrackingFrameEncoder's false, true, true. The returned Long
        // comes straight from ViewEncoder.
        return ViewEncoder.encodeView(
            buf, view, parent, parentId,
            depth, windowIndex, isRoot, viewportWidth, viewportHeight,
            true, false, false, null,
            parentWindowLeft, parentWindowTop, parentOriginKnown, parentIsViewGroupExact
        )
    }
}
