/*
 * Encodes views through ViewEncoder.encodeView in the same way as PlainFrameEncoder, but with the
 * opposite flag set and a RectCollector. The same collector instance is handed to each call and
 * returned by renderState, so callers see whatever it holds after encoding.
 */
package app.render

import android.view.View
import mirror.RecordBuffer
import mirror.RectCollector

/** Renderer that owns a [RectCollector], passes it to every encode and
 * exposes it as [renderState]. */
class TrackingFrameEncoder : FrameRenderer {

    /**
     * Created once per encoder and never replaced, so renderState always returns this same
     * instance.
     */
    val tracker: RectCollector = RectCollector()

    override val renderState: RectCollector get() = tracker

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
        // Uses flags false, true, true plus tracker. All other arguments pass through unchanged.
        return ViewEncoder.encodeView(
            buf, view, parent, parentId,
            depth, windowIndex, isRoot, viewportWidth, viewportHeight,
            false, true, true, tracker,
            parentWindowLeft, parentWindowTop, parentOriginKnown, parentIsViewGroupExact
        )
    }
}
