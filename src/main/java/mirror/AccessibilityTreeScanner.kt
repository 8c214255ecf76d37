/*
 * Walks the virtual accessibility node tree that a host view exposes through a node provider, and
 * appends one record per kept node to a RecordBuffer. The provider is either the view's own or one
 * read by reflection from an accessibilityBridge field. Each record holds CSS-like position text
 * in dp, relative to the parent's screen origin, plus optional id, class and text slices. scanView
 * sets the shared recorder and window offsets, then recurses through scanNode, which fetches
 * children with getChildNode and recycles every node it is handed. Sensitive and no-capture nodes
 * are reported to the collector as window-space rectangles, and sensitive subtrees are not
 * descended.
 */
package mirror

import android.graphics.Rect
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import app.privacy.SensitiveViews
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Records the virtual accessibility tree of Compose and Flutter hosts. The
 * recorder, the offsets and the scratch buffers are shared fields, so scanView calls must not
 * overlap or nest.
 */
internal object AccessibilityTreeScanner {

    /**
     * Reused for every node's screen bounds; scanNode copies the four values into locals before
     * recursing, because the children overwrite this Rect.
     */
    private val tmpBounds = Rect()
    private val hostLocation = IntArray(2)
    private val windowLocation = IntArray(2)
    /**
     * Set only for the duration of one scanView call and cleared in its finally block, so addRect
     * calls made outside a scan are skipped by the null-safe call.
     */
    private var recorder: RectCollector? = null
    /**
     * Added to a screen coordinate to give the window coordinate passed to the collector; e.g.
     * window location y = 0 and screen location y = 63 give offsetY = -63.
     */
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Per host class, holds the first accessibilityBridge field found while walking up to View, or
     * null; a stored null reads the same as a missing entry, so such classes are searched again on
     * each call.
     */
    private val bridgeFieldCache = HashMap<Class<*>, Field?>(4)

    /**
     * The three reflective handles are resolved once; any that cannot be obtained stays null, and
     * getChildNode then tries the next route.
     */
    private val getChildIdMethod: Method? = runCatching {
        AccessibilityNodeInfo::class.java.getDeclaredMethod("getChildId", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
    }.getOrNull()

    private val childNodeIdsField: Field? = runCatching {
        AccessibilityNodeInfo::class.java.getDeclaredField("mChildNodeIds").apply { isAccessible = true }
    }.getOrNull()

    private val longArrayGetMethod: Method? = runCatching {
        Class.forName("android.util.LongArray").getDeclaredMethod("get", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
    }.getOrNull()

    /**
     * Returns the number of records appended for the host's virtual children, or 0 when neither a
     * provider nor a root node can be obtained. The root itself gets no record; its children are
     * scanned at depth 1 under parentKey and share one index counter.
     */
    fun scanView(
        hostView: View,
        buf: RecordBuffer,
        parentKey: Long,
        z: Int,
        isModal: Boolean,
        collector: RectCollector?,
    ): Int {
        // The public provider wins; otherwise the class chain below View is searched for a field
        // named accessibilityBridge, and its value is used only if it is an
        // AccessibilityNodeProvider.
        val provider = hostView.accessibilityNodeProvider
            ?: run {
                val clazz = hostView.javaClass
                var f: Field? = bridgeFieldCache[clazz]
                if (f == null) {
                    var current: Class<*>? = clazz
                    var found: Field? = null
                    while (current != null && current != View::class.java) {
                        found = runCatching {
                            current!!.getDeclaredField("accessibilityBridge")
                        }.getOrNull()
                        if (found != null) break
                        current = current.superclass
                    }
                    found?.isAccessible = true
                    bridgeFieldCache[clazz] = found
                    f = found
                }
                try {
                    f?.get(hostView) as? AccessibilityNodeProvider
                } catch (_: Throwable) {
                    null
                }
            }
            ?: return 0

        // The root is requested with virtual id -1 (the host view id) first, then with 0; a
        // provider that throws or returns null for both yields 0 records.
        val root = runCatching { provider.createAccessibilityNodeInfo(-1) }.getOrNull()
            ?: runCatching { provider.createAccessibilityNodeInfo(0) }.getOrNull()
            ?: return 0

        hostView.getLocationOnScreen(hostLocation)
        val hostX = hostLocation[0]
        val hostY = hostLocation[1]
        recorder = collector
        hostView.getLocationInWindow(windowLocation)
        offsetX = windowLocation[0] - hostX
        offsetY = windowLocation[1] - hostY
        // Pixel values are divided by this density to get dp; a density of zero or below is
        // treated as 1 so the division stays defined.
        val density = hostView.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f

        var total = 0
        try {
            val childCount = root.childCount
            val idx = IntArray(1)
            for (i in 0 until childCount) {
                val child = getChildNode(provider, root, i) ?: continue
                total += scanNode(
                    provider, child, buf, parentKey, z, idx,
                    1, hostX, hostY, hostView.width, hostView.height, density, isModal,
                )
            }
        } finally {
            // Cleared even when scanning throws, so a later call never reports into a stale
            // collector.
            recorder = null
            runCatching { root.recycle() }
        }
        return total
    }

    /**
     * Turns the index-th child of node into a fresh node from the provider. The child id is read
     * through the hidden getChildId method or, failing that, the mChildNodeIds LongArray; if
     * neither yields an id, the public getChild is used. Returns null when every route fails. The
     * caller owns the result and scanNode recycles it.
     */
    private fun getChildNode(
        provider: AccessibilityNodeProvider,
        node: AccessibilityNodeInfo,
        index: Int,
    ): AccessibilityNodeInfo? {
        val childId: Long? = if (getChildIdMethod != null) {
            try {
                getChildIdMethod.invoke(node, index) as Long
            } catch (_: Throwable) {
                null
            }
        } else if (childNodeIdsField != null && longArrayGetMethod != null) {
            try {
                val arr = childNodeIdsField.get(node) ?: return null
                longArrayGetMethod.invoke(arr, index) as Long
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }
        return if (childId == null) {
            runCatching { node.getChild(index) }.getOrNull()
        } else {
            // The virtual view id sits in the upper 32 bits of the child node id.
            runCatching { provider.createAccessibilityNodeInfo((childId shr 32).toInt()) }.getOrNull()
        }
    }

    /**
     * Appends a record for node and, unless it is sensitive, for its descendants, and returns how
     * many records were added; node is recycled on every path. counter numbers siblings in
     * visiting order, including children lifted out of flattened wrappers, and hostX/hostY is the
     * screen origin used for relative offsets.
     */
    private fun scanNode(
        provider: AccessibilityNodeProvider,
        node: AccessibilityNodeInfo,
        buf: RecordBuffer,
        parentKey: Long,
        z: Int,
        counter: IntArray,
        depth: Int,
        hostX: Int,
        hostY: Int,
        parentWidth: Int,
        parentHeight: Int,
        dp: Float,
        isModal: Boolean,
    ): Int {
        // Nodes deeper than 32 levels are dropped along with their subtrees, which bounds the
        // recursion.
        if (depth > 32) {
            runCatching { node.recycle() }
            return 0
        }
        try {
            // The index is taken before the size check, so zero-sized siblings still use up a
            // number.
            val nodeIndex = counter[0]++
            val bounds = tmpBounds
            node.getBoundsInScreen(bounds)
            val left = bounds.left
            val top = bounds.top
            val width = bounds.width()
            val height = bounds.height()
            if (width == 0 || height == 0) {
                return 0
            }

            // Each coordinate is rounded to dp before subtracting; e.g. left = 301 and hostX = 100
            // at density 2 give round(150.5) - round(50) = 151 - 50 = 101.
            val dxDp = Math.round(left / dp) - Math.round(hostX / dp)
            val dyDp = Math.round(top / dp) - Math.round(hostY / dp)
            val wDp = Math.round(width / dp)
            val hDp = Math.round(height / dp)

            val viewId = node.viewIdResourceName
            // A no-capture id reports the node's window rectangle to the collector and emits no
            // record for the node or its subtree.
            if (viewId == "renlera-no-capture" || viewId == "renleraNoCapture") {
                recorder?.addRect(left + offsetX, top + offsetY, left + offsetX + width, top + offsetY + height, z, false)
                return 0
            }

            // A node is sensitive if it is a password field, if its description or text contains a
            // keyword known to SensitiveViews, or if it has a mask-text id. Sensitive nodes are
            // still recorded, but with a grey fill, no text and no children.
            val forceMask = viewId == "renlera-mask-text" || viewId == "renleraMaskText"
            val sensitive = node.isPassword ||
                    SensitiveViews.containsSensitiveKeyword(node.contentDescription) ||
                    SensitiveViews.containsSensitiveKeyword(node.text) ||
                    forceMask

            if (sensitive) {
                recorder?.addRect(left + offsetX, top + offsetY, left + offsetX + width, top + offsetY + height, z, false)
            }

            var viewMapped: String? = null
            // Only a "renleraId:" prefix yields an id. Other ids are used solely for a class
            // lookup. Forced masking suppresses both.
            val idValue: String? = if (viewId != null && viewId.isNotEmpty() && !forceMask) {
                if (viewId.startsWith("renleraId:")) {
                    val stripped = viewId.removePrefix("renleraId:")
                    if (stripped.isEmpty()) null else stripped
                } else {
                    viewMapped = ClassNameMap.lookup(viewId)
                    null
                }
            } else null

            val className = node.className
            // Flattening applies to an unnamed plain View with no id or view mapping, no text, no
            // description and no sensitivity. If it is a leaf it is skipped. If it is within 2 px
            // of its parent's size, its children are scanned in its place with the same parent
            // key, origin and counter.
            if ((className == null || className == "android.view.View") &&
                idValue == null && viewMapped == null
            ) {
                val hasText = node.text?.isNotEmpty() == true
                val hasDesc = node.contentDescription?.isNotEmpty() == true
                if (!hasText && !hasDesc && !sensitive) {
                    if (node.childCount == 0) return 0
                    val sameSize = Math.abs(width - parentWidth) <= 2 &&
                            Math.abs(height - parentHeight) <= 2
                    if (sameSize) {
                        var total = 0
                        val childCount = node.childCount
                        for (i in 0 until childCount) {
                            val child = getChildNode(provider, node, i) ?: continue
                            total += scanNode(
                                provider, child, buf, parentKey, z, counter, depth + 1,
                                hostX, hostY, parentWidth, parentHeight, dp, isModal,
                            )
                        }
                        return total
                    }
                }
            }

            // Mixes the parent key, z and the 1-based index, keeps the low 56 bits and puts the
            // low byte of z in the top 8; e.g. z = 3 always gives a top byte of 0x03.
            var nodeId: Long =
                (parentKey * 7809847782465536322L) xor (z.toLong() * -7046029254386353131L) xor
                        ((nodeIndex + 1L) * 5871781006564002453L)
            nodeId = (nodeId and 0xFF_FFFF_FFFF_FFFFL) or ((z.toLong() and 0xFFL) shl 56)

            // Style, id, class and text go into the shared buffers, and the record stores only
            // their start and length; a start of -1 with a length of 0 marks an absent slice.
            val styleStart = buf.styleBuffer.length
            buf.styleBuffer.append("position:absolute;left:").append(dxDp).append("px;top:")
                .append(dyDp).append("px;width:").append(wDp).append("px;height:").append(hDp).append("px;margin:0")
            if (sensitive) buf.styleBuffer.append(";background-color:#ccc;overflow:hidden")
            val styleLen = buf.styleBuffer.length - styleStart

            var idStart = -1
            var idLen = 0
            if (idValue != null) {
                idStart = buf.textBuffer.length
                buf.textBuffer.append(idValue)
                idLen = buf.textBuffer.length - idStart
            }

            val classMapped = ClassNameMap.lookup(node.className)
            var classStart = -1
            var classLen = 0
            // The class slice is the mapped class name, then a space, then the id-derived mapping,
            // in that order; either part may be absent.
            if (classMapped != null || viewMapped != null) {
                classStart = buf.textBuffer.length
                if (classMapped != null) buf.textBuffer.append(classMapped)
                if (viewMapped != null) {
                    if (classMapped != null) buf.textBuffer.append(' ')
                    buf.textBuffer.append(viewMapped)
                }
                classLen = buf.textBuffer.length - classStart
            }
            // Hashes the class slice as written to the buffer; it stays 0 when there is no slice
            // because the loop range is empty.
            var classHash = 0L
            for (i in classStart until classStart + classLen) {
                classHash = classHash * 31 + buf.textBuffer[i].code
            }

            // Text is taken only for leaves that are neither sensitive nor in modal mode: the node
            // text if it is non-empty, otherwise the content description.
            val content: CharSequence? = if (sensitive || isModal || node.childCount > 0) {
                null
            } else {
                val text = node.text
                if (text != null && text.isNotEmpty()) text else node.contentDescription
            }

            var textStart = -1
            var textLen = 0
            if (!content.isNullOrEmpty()) {
                textStart = buf.textBuffer.length
                buf.textBuffer.append(content)
                textLen = buf.textBuffer.length - textStart
            }

            var contentHash = 0L
            if (content != null) {
                for (i in 0 until content.length) {
                    contentHash = contentHash * 31 + content[i].code
                }
            }

            // nodeId depends only on the parent, z and sibling order. This value also covers dp
            // geometry, sensitivity, content and classes.
            var hash: Long = 0L
            hash += parentKey * 17L
            hash += dxDp
            hash += (dyDp * 13L)
            hash += (wDp * 7L)
            hash += (hDp * 5L)
            hash = hash xor (if (sensitive) 1L else 0L)
            hash = hash xor (contentHash * 1099511628211L)
            hash = hash xor (classHash * 1099511628211L)

            val nodeType = classifyNodeType(node)
            // Bit 4 is set on every record from this scanner; 1 marks an id slice, 2 a class slice
            // and 8 a text slice.
            var flags = 4
            if (idLen > 0) flags = flags or 1
            if (classLen > 0) flags = flags or 2
            if (textLen > 0) flags = flags or 8

            buf.append(
                nodeId, parentKey, nodeType, flags.toByte(),
                styleStart, styleLen, idStart, idLen, classStart, classLen,
                textStart, textLen, nodeIndex, hash,
            )

            // Children get this node's id as their parent key, its screen origin as their offset
            // base and a new counter starting at 0.
            var total = 1
            if (!sensitive) {
                val childCount = node.childCount
                val idx = IntArray(1)
                for (i in 0 until childCount) {
                    val child = getChildNode(provider, node, i) ?: continue
                    total += scanNode(
                        provider, child, buf, nodeId, z, idx, depth + 1,
                        left, top, width, height, dp, isModal,
                    )
                }
            }
            return total
        } finally {
            runCatching { node.recycle() }
        }
    }

    /**
     * Suffixes are checked in the order shown and the first match wins; e.g. EditText also ends
     * with Text but gets 3. A null or unmatched name gives 0.
     */
    private fun classifyNodeType(node: AccessibilityNodeInfo): Byte {
        val className = node.className?.toString() ?: return 0
        return when {
            className.endsWith("Button") -> 4
            className.endsWith("EditText") || className.endsWith("TextField") -> 3
            className.endsWith("TextView") || className.endsWith("Text") -> 1
            className.endsWith("ImageView") || className.endsWith("Image") -> 5
            else -> 0
        }
    }
}
