/*
 * Encodes one view per call, for a caller that walks the view tree, into a RecordBuffer record.
 * Each call decides whether the view is emitted and derives a node id. It then computes window and
 * parent-relative geometry and appends a style string, optional id text and a label to the
 * buffer's shared text buffers before appending the record. Alongside, it fills a RectCollector
 * with sensitive and no-capture rectangles and prunes those hidden under opaque solid-colour
 * views. The scratch arrays and caches on the object are reused by every call without
 * synchronization, so concurrent calls would overwrite each other's data.
 */
package app.render

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView
import app.renlera.sdk.R
import app.frame.DebugHelper
import app.frame.RemoteLogger
import mirror.ClassNameMap
import mirror.ComposeViewDetector
import mirror.DrawableUtil
import mirror.ListenerMethod
import mirror.RecordBuffer
import mirror.RectCollector
import app.privacy.SensitiveViews
import app.privacy.ViewClassFilter
import java.lang.reflect.Method
import kotlin.math.max

/**
 * Encodes views into a [RecordBuffer]: an absolutely positioned style entry,
 * optional labels and a geometry hash per view.
 */
@SuppressLint("NewApi")
object ViewEncoder {

    /**
     * Scratch array for the view's own getLocationInWindow result; it is overwritten on every call
     * that needs it.
     */
    @JvmField
    val windowLocation = IntArray(2)

    /**
     * Scratch array for the parent's window location, used only when the caller does not pass a
     * known parent origin.
     */
    @JvmField
    val otherLocation = IntArray(2)

    /**
     * Clip rectangle as left, top, right, bottom: it starts as a covering view's bounds and is
     * shrunk by each clipping ancestor.
     */
    @JvmField
    val clipRect = IntArray(4)

    /**
     * Scratch array for an ancestor's window location during the clip walk.
     */
    @JvmField
    val parentLocation = IntArray(2)

    /**
     * Window x of the last view whose position was computed. It is written before the viewport
     * check, so it can belong to a view that was then discarded.
     */
    @JvmField
    var lastX = 0

    @JvmField
    var lastY = 0

    /**
     * Cache from view id to resource entry name; only successful lookups are stored, so a failing
     * id is looked up again on each call.
     */
    @JvmField
    val resourceNames = SparseArray<String>(256)

    /**
     * Cache from view class to its label, which is either the ClassNameMap result or the raw class
     * name.
     */
    @JvmField
    val classNameCache = HashMap<Class<*>, String>(128)

    /**
     * Explicit ids already warned about; nothing here clears it, so each id is warned at most
     * once.
     */
    @JvmField
    val usedRenleraIds = HashSet<String>()

    /**
     * Reflective handle or null; when null, the ancestor walk below treats every group as having a
     * custom drawing order and never prunes.
     */
    @JvmField
    val childrenDrawingOrderMethod: Method? = try {
        ViewGroup::class.java.getDeclaredMethod("isChildrenDrawingOrderEnabled").apply { isAccessible = true }
    } catch (_: Throwable) {
        null
    }

    /**
     * Per-class flag telling whether the class name contains "DebuggingOverlay".
     */
    @JvmField
    val debugOverlayCache = HashMap<Class<*>, Boolean>()

    /**
     * Encode a view into the RecordBuffer. The low 32 bits hold the result of
     * [RecordBuffer.append], or are all ones when the view was not emitted;
     * bit 32 is set when the view is neither sensitive nor a surface.
     *
     * @param parent the parent View, null for roots.
     * @param parentOriginKnown whether [parentWindowLeft]/[parentWindowTop] hold the parent's window origin.
     * @param parentIsViewGroupExact whether the position may be taken from the layout instead of the window.
     */
    @JvmStatic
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
        includeText: Boolean,
        checkSurface: Boolean,
        checkContent: Boolean,
        rectCollector: RectCollector?,
        parentWindowLeft: Int,
        parentWindowTop: Int,
        parentOriginKnown: Boolean,
        parentIsViewGroupExact: Boolean
    ): Long {
        // Roots skip the visibility, size, exclusion and overlay checks and are always emitted.
        if (!isRoot) {
            // -1L and 0xFFFF_FFFFL is 0x00000000FFFFFFFF: the low 32 bits are all ones and bit 32
            // is clear, so the caller neither records nor descends.
            if (view.visibility != View.VISIBLE) return -1L and 0xFFFF_FFFFL
            if (view.width == 0 || view.height == 0) return -1L and 0xFFFF_FFFFL
            // Excluded views are not emitted; only their rect is registered.
            if (SensitiveViews.isNoCapture(view)) {
                // The no-capture view is not emitted, but its window rect is still registered so
                // it can be handled later.
                view.getLocationInWindow(windowLocation)
                rectCollector?.addRect(windowLocation[0], windowLocation[1], windowLocation[0] + view.width, windowLocation[1] + view.height, windowIndex,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || run {
                        // The loop breaks at the first view in the parent chain with nonzero z; d
                        // ends null only when no view in the chain is elevated.
                        var d: View? = view; while (d != null) { if (d.z != 0f) break; d = d.parent as? View }; d == null
                    })
                return -1L and 0xFFFF_FFFFL
            }
            val viewClass = view.javaClass
            // A cache miss computes the flag once and stores it, so later calls for the same class
            // are a single map lookup.
            if (debugOverlayCache[viewClass] ?: run {
                    val v = viewClass.name.contains("DebuggingOverlay")
                    debugOverlayCache[viewClass] = v; v
            }) return -1L and 0xFFFF_FFFFL
            // Skip groups whose children are all debug overlays
            if (view is ViewGroup && view.childCount > 0) {
                // A group is skipped only when every child is an overlay; one ordinary child keeps
                // it. Groups without children never reach this check.
                var onlyOverlays = true
                for (ci in 0 until view.childCount) {
                    val ch = view.getChildAt(ci)
                    val chCls = ch.javaClass
                    if (!(debugOverlayCache[chCls] ?: run {
                            val v = chCls.name.contains("DebuggingOverlay")
                            debugOverlayCache[chCls] = v; v
                    })) {
                        onlyOverlays = false
                        break
                    }
                }
                if (onlyOverlays) return -1L and 0xFFFF_FFFFL
            }
        }

        // Explicit renleraId (view tag or contentDescription)
        val explicitId = (view.getTag(R.id.renlera_id) as? String)?.takeIf { it.isNotEmpty() }
            ?: view.contentDescription?.let { cd ->
                val prefix = "renleraId:"
                // The prefix must be followed by at least one character: "renleraId:login" gives
                // "login", while "renleraId:" alone gives null.
                if (cd.length > prefix.length && cd.startsWith(prefix)) cd.subSequence(prefix.length, cd.length).toString() else null
            }

        // Node id
        var nodeId: Long = when {
            // Explicit ids hash the string's UTF-16 chars with FNV-1a starting from the 64-bit
            // offset basis, so the same string always gives the same node id.
            explicitId != null -> {
                // FNV-1a 64-bit with high bit set
                var hash = -0x340d631b7bdddcdbL
                for (ci in explicitId.indices) {
                    hash = hash xor explicitId[ci].code.toLong()
                    hash *= 0x100000001b3L
                }
                // The top bit is forced on, so every explicit-id node id is negative.
                hash or 0x8000000000000000uL.toLong()
            }
            // Root ids put the window index in the top byte, e.g. windowIndex 2 gives 0x02 shl 56
            // OR'd with the low 56 bits of the identity hash.
            isRoot -> {
                // Root: window index in bits 56-63, identity hash in lower bits
                val hash = System.identityHashCode(view).toLong() and 0x00FFFFFFFFFFFFFFL
                (windowIndex.toLong() and 0xFF) shl 56 or hash
            }
            // This branch is taken only when the parent is the reflected RecyclerView class and
            // the child's adapter position is 0 or more; the position is fetched again inside the
            // branch.
            parent != null && RecordBuffer.recyclerViewClass?.isInstance(parent) == true &&
                (RecordBuffer.childAdapterPositionMethod.value?.let { method ->
                    try { method.invoke(parent, view) as? Int } catch (_: Throwable) { null } ?: -1
                } ?: -1).let { it >= 0 } -> {
                val adapterPos = RecordBuffer.childAdapterPositionMethod.value?.let { method ->
                    try { method.invoke(parent, view) as? Int } catch (_: Throwable) { null } ?: -1
                } ?: -1
                // Stable IDs only. Non-stable adapters fall back to the identity hash.
                // Cached per parent, EMPTY included, so a missing adapter or non-stable ids are
                // looked up once per parent.
                val lm: ListenerMethod = RecordBuffer.itemIdHandles[parent] ?: run {
                    val r: ListenerMethod = RecordBuffer.getAdapterMethod.value?.let { method ->
                        val adapter = try { method.invoke(parent) } catch (_: Throwable) { null }
                        if (adapter == null) ListenerMethod.EMPTY
                        else {
                            val acls = adapter.javaClass
                            val hasStable = RecordBuffer.hasStableIdsMethods[acls] ?: run {
                                val hsm = try { acls.getMethod("hasStableIds") } catch (_: Throwable) { null }
                                RecordBuffer.hasStableIdsMethods[acls] = hsm
                                hsm
                            }
                            // A missing hasStableIds method, a failed call or a non-Boolean result
                            // all count as not stable.
                            val stable = try { hasStable?.invoke(adapter) as? Boolean } catch (_: Throwable) { null } ?: false
                            if (!stable) ListenerMethod.EMPTY
                            else {
                                val m = RecordBuffer.getItemIdMethods[acls] ?: run {
                                    val found = try { acls.getMethod("getItemId", Int::class.javaPrimitiveType) } catch (_: Throwable) { null }
                                    RecordBuffer.getItemIdMethods[acls] = found
                                    found
                                }
                                // The handle is enabled with the adapter as target; m may still be
                                // null, and then no item id is read.
                                ListenerMethod(true, adapter, m)
                            }
                        }
                    } ?: ListenerMethod.EMPTY
                    RecordBuffer.itemIdHandles[parent] = r
                    r
                }
                val target = lm.target
                val itemIdMethod = lm.method
                val itemId = if (lm.enabled && target != null && itemIdMethod != null) {
                    // Long.MIN_VALUE means no id; an adapter that really returns Long.MIN_VALUE is
                    // treated the same way.
                    try { itemIdMethod.invoke(target, adapterPos) as? Long } catch (_: Throwable) { null } ?: Long.MIN_VALUE
                } else Long.MIN_VALUE
                // No stable ID → use identity hash (stable within session, not across sessions)
                val itemIdLow = if (itemId != Long.MIN_VALUE) itemId and 0xFFFFFFFFL
                else System.identityHashCode(view).toLong() and 0xFFFFFFFFL
                ((adapterPos.toLong() shl 32) or itemIdLow)
            }
            else -> {
                val vid = view.id
                // Only positive ids are used; otherwise the identity hash is used, which is stable
                // only while the view object lives.
                if (vid != View.NO_ID && vid > 0) vid.toLong() else System.identityHashCode(view).toLong()
            }
        }

        // Only emit text for explicit tag views.
        var emitIdText = includeText && explicitId != null

        // Duplicate explicit IDs: disambiguate by xoring the identity hash so no node is dropped.
        if (explicitId != null && !buf.seen.add(nodeId)) {
            // The first duplicate of an id triggers a single warning; later duplicates of the same
            // id stay silent.
            warnDuplicateRenleraId(explicitId)
            // Only the low 32 bits are xor'd, so the forced top bit stays set and the id remains
            // in the explicit-id range.
            nodeId = nodeId xor (System.identityHashCode(view).toLong() and 0xFFFFFFFFL)
            // The new id is registered too; a third view with the same explicit id again collides
            // on the base hash and gets its own identity-hash xor.
            buf.seen.add(nodeId)
            // The duplicate loses its explicit text.
            emitIdText = false
        }

        val absX: Int
        val absY: Int
        // The fast path skips getLocationInWindow; it needs an identity matrix because layout
        // left/top ignore translation, scale and rotation. Example: left 10, parent origin 100,
        // scrollX 30 gives absX 80.
        if (parentOriginKnown && parentIsViewGroupExact && parent != null && view.matrix.isIdentity) {
            // Layout position offset by the parent's known window origin and scroll.
            absX = view.left + parentWindowLeft - parent.scrollX
            absY = view.top + parentWindowTop - parent.scrollY
        } else {
            view.getLocationInWindow(windowLocation)
            absX = windowLocation[0]
            absY = windowLocation[1]
        }
        // Stored before the viewport check below.
        lastX = absX
        lastY = absY
        val width = view.width
        val height = view.height

        // Discard views fully outside the viewport (roots always pass).
        if (!isRoot) {
            // The margin is the larger viewport side: for 1080x2400 it is 2400, so a view is kept
            // if its right edge is at least -2400 and its left edge is at most 3480.
            val margin = max(viewportWidth, viewportHeight)
            if (absX + width < -margin || absY + height < -margin ||
                absX > viewportWidth + margin || absY > viewportHeight + margin) {
                return (-1L and 0xFFFF_FFFFL)
            }
        }

        // Values are converted to dp only when includeText is set; otherwise density stays 1 and
        // values stay in pixels. A non-positive density also falls back to 1.
        val density = if (includeText) {
            view.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
        } else 1f

        // Position relative to the parent, in dp when includeText is set.
        var x = Math.round(absX / density)
        // The view's and the parent's origins are rounded separately and then subtracted: at
        // density 2.625, absX 315 gives 120 and parent 105 gives 40, so x is 80.
        var y = Math.round(absY / density)
        if (!isRoot && parent != null) {
            // A known origin avoids a second getLocationInWindow; otherwise the parent is queried
            // directly.
            if (parentOriginKnown) {
                x -= Math.round(parentWindowLeft / density)
                y -= Math.round(parentWindowTop / density)
            } else {
                parent.getLocationInWindow(otherLocation)
                x -= Math.round(otherLocation[0] / density)
                y -= Math.round(otherLocation[1] / density)
            }
        }
        // Size is rounded on its own, so x + dw can differ by one from the rounded right edge.
        val dw = Math.round(width / density)
        val dh = Math.round(height / density)

        // Roots are never treated as sensitive.
        val sensitive = !isRoot && SensitiveViews.isSensitive(view)

        // Register sensitive rect
        if (sensitive && rectCollector != null) {
            // Unlike no-capture views, a sensitive view is registered and still emitted, with a
            // grey masked style.
            rectCollector.addRect(absX, absY, absX + width, absY + height, windowIndex,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || run {
                    var d: View? = view; while (d != null) { if (d.z != 0f) break; d = d.parent as? View }; d == null
                })
        }

        // An opaque, untransformed solid-colour view drops the collected rects of
        // the same window that it fully covers, within its ancestors' clip.
        if (rectCollector != null && !isRoot && !sensitive && rectCollector.count / 4 > 0 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.alpha >= 1f && view.z == 0f &&
            !view.clipToOutline && view.matrix.isIdentity) {
            // Only a ColorDrawable whose drawable alpha and colour alpha are both 255 counts as
            // opaque.
            val background = view.background
            if (background is ColorDrawable && background.alpha == 255 && Color.alpha(background.color) == 255) {
                val right = absX + width
                val bottom = absY + height
                // Rects are matched only against this key, e.g. windowIndex 3 gives 7.
                val key = windowIndex shl 1 or 1
                var covers = false
                // rects holds four ints per rect and keys holds one entry per rect, so count is in
                // ints and keys is indexed by ri / 4.
                var ri = 0
                while (ri < rectCollector.count) {
                    val rects = rectCollector.rects
                    if (rectCollector.keys[ri / 4] == key && rects[ri] >= absX && rects[ri + 1] >= absY &&
                        rects[ri + 2] <= right && rects[ri + 3] <= bottom) {
                        // Pruning goes ahead only if at least one matching rect lies fully inside
                        // the view's bounds.
                        covers = true
                        break
                    }
                    ri += 4
                }
                if (covers) {
                    clipRect[0] = absX
                    clipRect[1] = absY
                    clipRect[2] = right
                    clipRect[3] = bottom
                    var ancestor: ViewParent? = view.parent
                    var reachedTop = false
                    // The walk climbs through ViewGroup parents. It gives up, with no pruning, at
                    // any ancestor that is translucent, elevated, transformed, outline-clipped
                    // below another group, or has a custom drawing order. reachedTop is set only
                    // when the chain leaves ViewGroups.
                    while (true) {
                        val group = ancestor
                        if (group !is ViewGroup) {
                            reachedTop = true
                            break
                        }
                        if (group.alpha < 1f || group.z != 0f || !group.matrix.isIdentity ||
                            (group.clipToOutline && group.parent is ViewGroup)) break
                        // A false result from the reflective call means default drawing order; a
                        // null method or a failed call counts as custom and stops the walk.
                        val defaultOrder = childrenDrawingOrderMethod?.let { m ->
                            try { m.invoke(group) == false } catch (_: Throwable) { false }
                        } ?: false
                        if (!defaultOrder) break
                        // Clipping groups shrink the rect: a view spanning x 0..1080 inside a
                        // group at x 100 with width 500 clips to 100..600.
                        if (group.clipChildren) {
                            group.getLocationInWindow(parentLocation)
                            if (parentLocation[0] > clipRect[0]) clipRect[0] = parentLocation[0]
                            if (parentLocation[1] > clipRect[1]) clipRect[1] = parentLocation[1]
                            if (parentLocation[0] + group.width < clipRect[2]) clipRect[2] = parentLocation[0] + group.width
                            if (parentLocation[1] + group.height < clipRect[3]) clipRect[3] = parentLocation[1] + group.height
                            // If the clip becomes empty, the walk stops and nothing is pruned.
                            if (clipRect[2] <= clipRect[0] || clipRect[3] <= clipRect[1]) break
                        }
                        ancestor = group.parent
                    }
                    if (reachedTop) {
                        val clipLeft = clipRect[0]
                        val clipTop = clipRect[1]
                        val clipRight = clipRect[2]
                        val clipBottom = clipRect[3]
                        // In-place compaction: rects of another key, or not fully inside the clip,
                        // are kept. With rects A kept, B removed and C kept, C moves into B's slot
                        // and count becomes 8.
                        var write = 0
                        var read = 0
                        while (read < rectCollector.count) {
                            val keys = rectCollector.keys
                            val rects = rectCollector.rects
                            if (keys[read / 4] != key || rects[read] < clipLeft || rects[read + 1] < clipTop ||
                                rects[read + 2] > clipRight || rects[read + 3] > clipBottom) {
                                if (write != read) {
                                    rects[write] = rects[read]
                                    rects[write + 1] = rects[read + 1]
                                    rects[write + 2] = rects[read + 2]
                                    rects[write + 3] = rects[read + 3]
                                    keys[write / 4] = keys[read / 4]
                                }
                                write += 4
                            }
                            read += 4
                        }
                        // count stays in ints, matching the four-int stride.
                        rectCollector.count = write
                    }
                }
            }
        }

        // SurfaceView / TextureView and their subclasses (cached per class).
        val isSurface = if (checkSurface && !isRoot) {
            // Each class is checked once: its own name first, then its superclasses up to View.
            ViewClassFilter.surfaceCache.getOrPut(view.javaClass) {
                val name = view.javaClass.name
                // The prefix test also matches nested classes whose names start with these names.
                if (name.startsWith("android.view.SurfaceView") || name.startsWith("android.view.TextureView") ||
                    name in ViewClassFilter.surfaceClassNames) true
                else {
                    var superclass: Class<*>? = view.javaClass.superclass
                    var found = false
                    // The loop stops at View or when the superclass chain ends.
                    while (superclass != null && superclass != View::class.java) {
                        val superName = superclass.name
                        if (superName == "android.view.SurfaceView" || superName == "android.view.TextureView" ||
                            superName in ViewClassFilter.surfaceClassNames) {
                            found = true
                            break
                        }
                        superclass = superclass.superclass
                    }
                    found
                }
            }
        } else false

        // Near full-screen leaf views other than Compose and Flutter hosts get pointer-events:none.
        val noPointerEvents = !isRoot && (view !is ViewGroup || view.childCount == 0) &&
            viewportWidth > 0 && viewportHeight > 0 &&
            width.toFloat() >= viewportWidth * 0.9f && height.toFloat() >= viewportHeight * 0.9f &&
            !ComposeViewDetector.isComposeView(view) &&
            view.javaClass.name.let { it != "io.flutter.embedding.android.FlutterView" && it != "io.flutter.view.FlutterView" }

        // The style goes into the shared styleBuffer; the entry keeps only its start and length.
        // Units read "px" even when values are in dp.
        val styleStart = buf.styleBuffer.length
        // Produces e.g. "position:absolute;left:80px;top:40px;width:100px;height:48px;margin:0".
        buf.styleBuffer.append("position:absolute;left:").append(x)
            .append("px;top:").append(y)
            .append("px;width:").append(dw).append("px;height:").append(dh)
            .append("px;margin:0")
        // Sensitive views get a grey fill and hide overflow.
        if (sensitive) buf.styleBuffer.append(";background-color:#ccc;overflow:hidden")
        if (noPointerEvents) buf.styleBuffer.append(";pointer-events:none")
        val styleLen = buf.styleBuffer.length - styleStart

        // A start of -1 with length 0 marks a record with no id text.
        val txtStart: Int
        val txtLen: Int
        // Set only when includeText is on and the view was not a duplicate.
        if (emitIdText && explicitId != null) {
            txtStart = buf.textBuffer.length
            buf.textBuffer.append(explicitId)
            txtLen = buf.textBuffer.length - txtStart
        } else {
            txtStart = -1; txtLen = 0
        }

        // Resolve resource entry name (cached per id, only for ids with a package byte).
        val resName: String? = if (includeText) {
            val rid = view.id
            // Ids with no package byte (top byte zero) are skipped, while e.g. 0x7f0a0012 has top
            // byte 0x7f and is resolved.
            if (rid == View.NO_ID || rid <= 0 || rid ushr 24 == 0) null
            else {
                val k = resourceNames.indexOfKey(rid)
                if (k >= 0) resourceNames.valueAt(k) else {
                    // A lookup that throws yields null and is not cached.
                    val name = try { view.resources?.getResourceEntryName(rid) } catch (_: Throwable) { null }
                    if (name != null) resourceNames.put(rid, name)
                    name
                }
            }
        } else null

        // Class name, mapped through ClassNameMap when it has an entry; only when includeText is set.
        val cls = if (includeText) classNameCache.getOrPut(view.javaClass) { ClassNameMap.lookup(view.javaClass.name) ?: view.javaClass.name } else null

        // Label blob: resource entry name + class name when available.
        val labStart: Int
        val labLen: Int
        // The label is the entry name and the class joined by one space, or whichever of the two
        // exists.
        if (resName != null || cls != null) {
            labStart = buf.textBuffer.length
            if (resName != null) buf.textBuffer.append(resName)
            if (cls != null) {
                if (resName != null) buf.textBuffer.append(' ')
                buf.textBuffer.append(cls)
            }
            labLen = buf.textBuffer.length - labStart
        } else {
            labStart = -1; labLen = 0
        }

        // Mark the buffer dirty when an animating drawable is found.
        if (checkContent && !buf.dirty) {
            // Once dirty is set, later views skip the drawable checks entirely.
            var animating = false
            if (view is ImageView && DrawableUtil.isDrawableAnimating(view.drawable)) animating = true
            else {
                if (view is TextView) {
                    // Compound drawables are inspected only when some side's compound padding
                    // exceeds its plain padding, which suggests a drawable is present on that
                    // side.
                    if (view.compoundPaddingLeft > view.paddingLeft || view.compoundPaddingTop > view.paddingTop || view.compoundPaddingRight > view.paddingRight || view.compoundPaddingBottom > view.paddingBottom) {
                        val cd = try { view.compoundDrawables } catch (_: Throwable) { null }
                        if (cd != null) {
                            for (ci in cd.indices) { if (DrawableUtil.isDrawableAnimating(cd[ci])) { animating = true; break } }
                        }
                    }
                }
                // The background is checked only if nothing animating was found so far.
                if (!animating && DrawableUtil.isDrawableAnimating(view.background)) animating = true
            }
            if (animating) buf.dirty = true
        }

        // FNV-1a over geometry, node id and parent id.
        fun fnvLong(h: Long, v: Long): Long {
            // Each step xors a whole 64-bit value and then multiplies by the FNV prime, rather
            // than working byte by byte.
            return (h xor v) * 0x100000001b3L
        }
        var contentHash = -0x340d631b7bdddcdbL
        contentHash = fnvLong(contentHash, x.toLong())
        contentHash = fnvLong(contentHash, y.toLong())
        contentHash = fnvLong(contentHash, dw.toLong())
        contentHash = fnvLong(contentHash, dh.toLong())
        // Node id and parent id are part of the hash, so the same geometry under another parent
        // hashes differently.
        contentHash = fnvLong(contentHash, nodeId)
        contentHash = fnvLong(contentHash, parentId)
        if (sensitive) {
            // Fixed constants are xor'd so that sensitive and surface records differ from plain
            // records with the same geometry.
            contentHash = contentHash xor 0x53454eL
        }
        if (isSurface) {
            contentHash = contentHash xor 0x5346L
        }
        // Bit 0 means id text, bit 1 means label, and bit 2 is always set, so flags range from 4
        // to 7.
        val flags = ((if (txtLen > 0) 1 else 0) or 4) or
            (if (labLen > 0) 2 else 0)
        // The Int result is masked to 32 bits so that a negative value cannot spill into bit 32.
        val recordIndex = buf.append(nodeId, parentId, 0, flags.toByte(), styleStart, styleLen, txtStart, txtLen, labStart, labLen,
                -1, 0, depth, contentHash).toLong() and 0xFFFF_FFFFL
        // Bit 32 tells the caller to walk the children; it is cleared for sensitive and surface
        // views, whose subtrees are not encoded.
        val walkChildrenBit = if (!sensitive && !isSurface) 0x100000000L else 0L
        return recordIndex or walkChildrenBit
    }

    @JvmStatic
    fun warnDuplicateRenleraId(id: String) {
        // add returns true only the first time an id is seen, which limits the warning to once per
        // id.
        if (usedRenleraIds.add(id)) {
            DebugHelper.prepare()
            RemoteLogger.warn("Mirror", "Duplicate renleraId(\"$id\") on multiple visible views \u2014 DOM ids must be unique; only the first keeps the id, the rest are disambiguated.")
        }
    }
}
