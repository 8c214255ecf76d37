package mirror

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.render.FrameRenderer
import app.render.PlainFrameEncoder
import app.render.TrackingFrameEncoder
import app.render.ViewEncoder
import java.lang.ref.WeakReference

/**
 * Walks a window's views on Choreographer ticks and posts a frame to the page whenever the DOM
 * mirror (the page's `inspect`) or session replay wants one and something changed. Runs on the
 * main thread.
 */
class MirrorSession(private val channel: WebTransportChannel) {
    val qualityTuner = QualityTuner()
    @Volatile var suspended = false

    private val poster = FramePoster(channel)
    private val tick = FrameTickAdapter(this)
    private val frameCallback = Choreographer.FrameCallback { tick(it) }
    private val touchTracker = TouchTracker { type, x, y -> pointers.add(intArrayOf(type, x, y)) }
    private val buf = RecordBuffer()
    private val scratch = ProtoWriter()
    /** The DOM mirror's renderer at index 0, replay's at index 1; each mode keeps its own state. */
    private val renderers = arrayOf<FrameRenderer>(PlainFrameEncoder(), TrackingFrameEncoder())
    private val lastHash = LongArray(2)
    private val wholeNext = booleanArrayOf(true, true)
    private val pointers = ArrayList<IntArray>()
    private var decorRef: WeakReference<View>? = null
    private var running = false
    private var lastTickNanos = 0L

    /** Starts ticking on [window]'s decor view and tracking its touches; the first frame goes out whole. */
    fun start(window: Window) {
        stop()
        clearRecording()
        decorRef = WeakReference(window.decorView)
        touchTracker.attach(window, window.decorView)
        running = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun pause() {
        suspended = true
    }

    fun stop() {
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        touchTracker.detach()
    }

    /** Stops, and drops what a later start must not see; the session can start again. */
    fun close() {
        stop()
        buf.clear()
        pointers.clear()
        decorRef = null
        lastTickNanos = 0L
        clearRecording()
    }

    fun clearRecording() {
        wholeNext.fill(true)
    }

    fun onFrame(frameTimeNanos: Long) {
        if (!running) return
        Choreographer.getInstance().postFrameCallback(frameCallback)
        if (suspended || frameTimeNanos - lastTickNanos < qualityTuner.intervalNanos) return
        lastTickNanos = frameTimeNanos
        val root = decorRef?.get() ?: return
        val frame = channel.frame
        if (frame.inspect) capture(root, 0)
        if (frame.replay) capture(root, 1) else pointers.clear()
    }

    private fun capture(root: View, mode: Int) {
        val renderer = renderers[mode]
        buf.clear()
        renderer.renderState?.clear()
        walk(renderer, root, null, 0L, 0, true, root.width, root.height, 0, 0)
        var hash = -0x340d631b7bdddcdbL
        for (record in buf.records) hash = (hash xor record.hash) * 0x100000001b3L
        renderer.renderState?.let { rects ->
            for (i in 0 until rects.count) hash = (hash xor rects.rects[i].toLong()) * 0x100000001b3L
        }
        val replay = mode == 1
        val changed = wholeNext[mode] || hash != lastHash[mode] || buf.dirty ||
            (replay && pointers.isNotEmpty())
        if (!changed) return
        wholeNext[mode] = false
        lastHash[mode] = hash
        poster(EncodedFrameMessage(encode(root, replay, renderer.renderState), replay))
        if (replay) pointers.clear()
    }

    private fun walk(
        renderer: FrameRenderer,
        view: View,
        parent: View?,
        parentId: Long,
        depth: Int,
        isRoot: Boolean,
        viewportWidth: Int,
        viewportHeight: Int,
        parentLeft: Int,
        parentTop: Int,
    ) {
        val result = renderer.encodeView(
            buf, view, parent, parentId, depth, 0, isRoot, viewportWidth, viewportHeight,
            parentLeft, parentTop, !isRoot, !isRoot,
        )
        // All ones in the low 32 bits: not emitted. Bit 32 clear: sensitive or a surface, whose
        // children stay hidden.
        val index = (result and 0xFFFF_FFFFL).toInt()
        if (index == -1 || result and 0x1_0000_0000L == 0L) return
        val nodeId = buf.records[index].id
        val left = ViewEncoder.lastX
        val top = ViewEncoder.lastY
        val name = view.javaClass.name
        if (ComposeViewDetector.isComposeView(view) ||
            name == "io.flutter.embedding.android.FlutterView" || name == "io.flutter.view.FlutterView"
        ) {
            AccessibilityTreeScanner.scanView(view, buf, nodeId, 0, false, renderer.renderState)
            return
        }
        if (view !is ViewGroup) return
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (child === channel.frame) continue
            walk(renderer, child, view, nodeId, depth + 1, false, viewportWidth, viewportHeight, left, top)
        }
    }

    /**
     * The frame schema, protobuf wire format; signed values zigzag-encoded:
     * Frame: 1 time ms, 2 replay, 3 width, 4 height, 5 node (repeated), 6 rect (repeated),
     *   7 pointer (repeated).
     * Node: 1 id (signed), 2 parent (signed), 3 type, 4 flags, 5 style, 6 id text, 7 label,
     *   8 text, 9 order, 10 hash (signed).
     * Rect: 1 left, 2 top, 3 right, 4 bottom (all signed), 5 key (`windowIndex shl 1 or flat`).
     * Pointer: 1 type (0 down, 1 move, 2 up), 2 x, 3 y (signed, screen pixels).
     */
    private fun encode(root: View, replay: Boolean, rects: RectCollector?): ByteArray {
        val out = ProtoWriter(1024)
        out.writeVarint(1, System.currentTimeMillis())
        out.writeBool(2, replay)
        out.writeVarint(3, root.width.toLong())
        out.writeVarint(4, root.height.toLong())
        for (r in buf.records) {
            scratch.writeSigned(1, r.id)
            scratch.writeSigned(2, r.parent)
            scratch.writeVarint(3, r.type.toLong())
            scratch.writeVarint(4, r.flags.toLong())
            scratch.writeString(5, buf.styleBuffer, r.styleStart, r.styleLength)
            scratch.writeString(6, buf.textBuffer, r.idStart, r.idLength)
            scratch.writeString(7, buf.textBuffer, r.labelStart, r.labelLength)
            scratch.writeString(8, buf.textBuffer, r.textStart, r.textLength)
            scratch.writeVarint(9, r.order.toLong())
            scratch.writeSigned(10, r.hash)
            out.writeMessage(5, scratch)
        }
        if (rects != null) {
            for (i in 0 until rects.count step 4) {
                for (k in 0 until 4) scratch.writeSigned(k + 1, rects.rects[i + k].toLong())
                scratch.writeVarint(5, rects.keys[i / 4].toLong())
                out.writeMessage(6, scratch)
            }
        }
        if (replay) {
            for (p in pointers) {
                scratch.writeVarint(1, p[0].toLong())
                scratch.writeSigned(2, p[1].toLong())
                scratch.writeSigned(3, p[2].toLong())
                out.writeMessage(7, scratch)
            }
        }
        return out.toByteArray()
    }
}
