package io.flutter.embedding.android

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

/** A Flutter host by its class name: its content is one virtual "Pay" button in its accessibility tree. */
class FlutterView(context: Context) : View(context) {
    /**
     * A new provider is made on each call; its nodes are built from the view's screen position at
     * that moment.
     */
    override fun getAccessibilityNodeProvider() = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo {
            val at = IntArray(2).also { getLocationOnScreen(it) }
            if (virtualViewId == HOST_VIEW_ID) {
                // The host node names virtual child 1 as its only child, so the tree walk has
                // exactly one node to ask for.
                return AccessibilityNodeInfo(this@FlutterView).apply { addChild(this@FlutterView, 1) }
            }
            return AccessibilityNodeInfo(this@FlutterView, virtualViewId).apply {
                className = "android.widget.Button"
                text = "Pay"
                // The bounds are 200 by 80 px, at 20 px right and 10 px down from the view's
                // top-left corner on screen.
                setBoundsInScreen(Rect(at[0] + 20, at[1] + 10, at[0] + 220, at[1] + 90))
            }
        }
    }
}
