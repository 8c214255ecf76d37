/*
 * One-shot listener: on its first attach or detach it unregisters itself. On attach it applies the
 * overlay frame only if the view's parent is still frameLayout.
 */
package app.frame

import android.view.View
import android.view.Window
import android.widget.FrameLayout
import app.renlera.sdk.Renlera

internal class OverlayAttachListener(
  private val frameLayout: FrameLayout,
  private val window: Window,
  private val imeBottom: Int,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        view.removeOnAttachStateChangeListener(this)
        if (view.parent === frameLayout) {
            Renlera.applyOverlayFrame(window, frameLayout, view, imeBottom)
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        view.removeOnAttachStateChangeListener(this)
    }
}
