/*
 * Takes the place of a window's callback and forwards every call to delegate, answering false or
 * null when delegate is null. Only dispatchTouchEvent adds behaviour: it passes the event to
 * TouchTracker.handleEvent before the app sees it. tracker is exposed so that TouchTracker.detach
 * can check that the window still holds its own wrapper before restoring the saved callback.
 */
package mirror

import android.os.Build
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * delegate is the callback the window had when attach ran; it may be null, and then every dispatch
 * reports the event as unhandled.
 */
internal class WindowCallbackWrapper(
    val tracker: TouchTracker,
    val delegate: Window.Callback?,
) : Window.Callback {

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean =
        delegate?.dispatchKeyEvent(event) ?: false

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean =
        delegate?.dispatchKeyShortcutEvent(event) ?: false

    /**
     * Any throwable from tracking is swallowed, so the delegate always receives the event.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            try {
                TouchTracker.handleEvent(tracker, event)
            } catch (_: Throwable) {
            }
        }
        // The delegate's answer is passed through unchanged, so the wrapper never consumes a touch
        // itself.
        return delegate?.dispatchTouchEvent(event) ?: false
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean =
        delegate?.dispatchTrackballEvent(event) ?: false

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean =
        delegate?.dispatchGenericMotionEvent(event) ?: false

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean =
        delegate?.dispatchPopulateAccessibilityEvent(event) ?: false

    override fun onCreatePanelView(featureId: Int): View? =
        delegate?.onCreatePanelView(featureId)

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean =
        delegate?.onCreatePanelMenu(featureId, menu) ?: false

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean =
        delegate?.onPreparePanel(featureId, view, menu) ?: false

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean =
        delegate?.onMenuOpened(featureId, menu) ?: false

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean =
        delegate?.onMenuItemSelected(featureId, item) ?: false

    /**
     * Notification callbacks are forwarded as they are; with no delegate they do nothing.
     */
    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        delegate?.onWindowAttributesChanged(params)
    }

    override fun onContentChanged() {
        delegate?.onContentChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        delegate?.onWindowFocusChanged(hasFocus)
    }

    override fun onAttachedToWindow() {
        delegate?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        delegate?.onDetachedFromWindow()
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        delegate?.onPanelClosed(featureId, menu)
    }

    override fun onSearchRequested(): Boolean =
        delegate?.onSearchRequested() ?: false

    /**
     * The SearchEvent overload exists only from API 23; older devices forward the no-argument form
     * instead.
     */
    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delegate?.onSearchRequested(searchEvent) ?: false
        } else {
            delegate?.onSearchRequested() ?: false
        }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        delegate?.onWindowStartingActionMode(callback)

    /**
     * The overload with a type also starts at API 23; earlier versions forward without the type.
     */
    override fun onWindowStartingActionMode(
        callback: ActionMode.Callback?,
        type: Int,
    ): ActionMode? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delegate?.onWindowStartingActionMode(callback, type)
        } else {
            delegate?.onWindowStartingActionMode(callback)
        }

    override fun onActionModeStarted(mode: ActionMode?) {
        delegate?.onActionModeStarted(mode)
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        delegate?.onActionModeFinished(mode)
    }
}
