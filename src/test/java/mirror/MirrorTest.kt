/*
 * Robolectric tests of the screen mirror on a HostActivity. The inspector deep link starts DOM
 * frames, which hold labels, ids and dp styles, and sessionReplayStart starts replay frames, which
 * hold pixel styles, masked rects and touches. The tests let the looper run, then decode what
 * FramePageShadow got as DecodedFrame objects. They cover masking and what the walk skips, Flutter
 * accessibility nodes, power-state frame intervals, restarts after renderer death and touch
 * throttling.
 */
package mirror

import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.privacy.SensitiveViews
import app.renlera.sdk.HostActivity
import app.renlera.sdk.R
import app.renlera.sdk.Renlera
import app.renlera.sdk.hostController
import app.renlera.sdk.idle
import app.renlera.sdk.page
import app.renlera.sdk.rendererGone
import app.renlera.sdk.startHost
import app.renlera.sdk.webView
import framepage.DecodedFrame
import framepage.FramePageShadow
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MirrorTest {
    /**
     * Frames are split by their replay flag: DOM frames here, replay frames below.
     */
    private fun domFrames() = page().frames.filter { !it.replay }
    private fun replayFrames() = page().frames.filter { it.replay }

    /**
     * Opens the inspector on a fresh host and waits 300 ms, long enough for the first DOM frame.
     */
    private fun inspect(): HostActivity {
        val activity = startHost()
        Renlera.handleDeepLink("renlera-x://renlera-CH/inspector")
        idle(300)
        return activity
    }

    /** The nodes under the host's column of views, in order. */
    private fun DecodedFrame.column() = nodes.filter { it.parent == nodes.single { n -> n.idText == "buy" }.parent }

    /**
     * Adds a view to the end of the host's column, 100 px high unless told otherwise.
     */
    private fun HostActivity.add(view: View, height: Int = 100) =
        (buy.parent as LinearLayout).addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))

    private fun touch(activity: HostActivity, action: Int, x: Float, y: Float) {
        // The event's down time and event time are both the current uptime.
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0)
        activity.window.decorView.dispatchTouchEvent(event)
    }

    @Test
    fun domMirrorShowsTheViewsInDpMasksSensitiveOnesAndLeavesNoCaptureOut() {
        val activity = startHost()
        idle(300)
        // Nothing is mirrored before the inspector link.
        assertTrue(page().frames.isEmpty())
        Renlera.handleDeepLink("renlera-x://renlera-CH/inspector")
        idle(300)
        val column = domFrames().single().column()
        // The no-capture view is left out, so there are four rows, not five.
        assertEquals(listOf("TextView", "EditText", "Button", "TextView"), column.map { it.label })
        // The screen is xhdpi, a density of 2: rows 100 px high become 50px, and the row after the
        // left-out view starts at 200px, not 150px.
        assertEquals(listOf("0px", "50px", "100px", "200px"), column.map { it.style("top") })
        assertEquals(listOf("360px", "50px"), listOf(column[2].style("width"), column[2].style("height")))
        assertEquals("buy", column[2].idText)
        // The password field and the sensitive view are masked with #ccc.
        assertEquals(listOf(null, "#ccc", null, "#ccc"), column.map { it.style("background-color") })

        idle(500)
        // 500 ms with no changes sends no new frame.
        assertEquals(1, domFrames().size)
        activity.title.layoutParams.height = 150
        activity.title.requestLayout()
        idle(300)
        assertEquals(2, domFrames().size)
        // The title grows to 150 px, so the password field's top moves to 75px.
        assertEquals("75px", domFrames().last().column()[1].style("top"))
    }

    @Test
    fun replayFramesCarryPixelsMaskedRectsAndTouches() {
        val activity = startHost()
        Renlera.sessionReplayStart()
        idle(300)
        val frame = replayFrames().single()
        // Replay styles are in window pixels, not dp: 720px wide and 100px high.
        assertTrue(frame.nodes.any { it.style == "position:absolute;left:0px;top:200px;width:720px;height:100px;margin:0" })
        // Replay nodes carry no id or label.
        assertTrue(frame.nodes.all { it.idText == null && it.label == null })
        val rects = listOf(activity.password, activity.hidden, activity.masked).map { view ->
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            listOf(at[0], at[1], at[0] + view.width, at[1] + view.height, 1).map(Int::toLong)
        }
        // One rect in window pixels for each of the password, no-capture and sensitive views.
        assertEquals(rects, frame.rects)

        val titleY = IntArray(2).also { activity.title.getLocationInWindow(it) }[1] + 10f
        val maskedY = IntArray(2).also { activity.masked.getLocationInWindow(it) }[1] + 10f
        // The press on the masked view is not recorded; only the two on the title are.
        touch(activity, MotionEvent.ACTION_DOWN, 20f, maskedY)
        touch(activity, MotionEvent.ACTION_DOWN, 20f, titleY)
        touch(activity, MotionEvent.ACTION_UP, 30f, titleY)
        idle(200)
        // Each pointer is type, x and y: 0 for the down and 2 for the up.
        assertEquals(listOf(listOf(0L, 20L, titleY.toLong()), listOf(2L, 30L, titleY.toLong())), replayFrames().last().pointers)

        Renlera.sessionReplayStop()
        idle(200)
        val count = replayFrames().size
        touch(activity, MotionEvent.ACTION_DOWN, 20f, titleY)
        idle(300)
        // After sessionReplayStop a touch sends no more replay frames.
        assertEquals(count, replayFrames().size)
    }

    @Test
    fun powerStateLengthensTheFrameInterval() {
        startHost()
        val tuner = Renlera.webView()!!.mirror!!.session.qualityTuner
        val base = tuner.intervalNanos
        val app = RuntimeEnvironment.getApplication()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIsPowerSaveMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        idle()
        // QualityTuner counts 1 step for the base, plus 1 for power save, plus the thermal level,
        // plus 1 for low battery. Power save gives 2 steps.
        assertEquals(2 * base, tuner.intervalNanos)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        idle()
        // THERMAL_STATUS_MODERATE is 2, which gives 1 + 1 + 2 = 4 steps.
        assertEquals(4 * base, tuner.intervalNanos)
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        app.sendStickyBroadcast(battery)
        app.onTrimMemory(0)
        // A battery at 15 of 100 and discharging adds the low-battery step, for 5.
        assertEquals(5 * base, tuner.intervalNanos)

        power.setIsPowerSaveMode(false)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        hostController.pause().resume()
        // With all three states cleared, a pause and resume bring back the base interval.
        assertEquals(base, tuner.intervalNanos)
    }

    @Test
    fun rendererDeathAndReloadStopTheSessionAndThePageLoadStartsItAgain() {
        val activity = inspect()
        val old = Renlera.webView()!!
        old.loadFrame(old.baseUrl)
        idle(300)
        // The inspector's first frame plus one more after the page reloads make 2.
        assertEquals(2, domFrames().size)

        rendererGone(old)
        val oldPage = FramePageShadow.pageOf(old)
        idle(300)
        // The dead page gets no more frames.
        assertEquals(2, oldPage.frames.size)
        // The window callback is not wrapped twice after the restart.
        assertFalse((activity.window.callback as WindowCallbackWrapper).delegate is WindowCallbackWrapper)
        Renlera.handleDeepLink("renlera-x://renlera-CH/inspector")
        idle(300)
        // The new page gets its own first frame and nothing from the old one.
        assertEquals(1, domFrames().size)
        assertEquals(2, oldPage.frames.size)
    }

    @Test
    fun childrenOfSensitiveHiddenAndEmptyViewsAreNotWalked() {
        val activity = inspect()
        val box = LinearLayout(activity).apply {
            SensitiveViews.markSensitive(this)
            addView(Button(activity).apply { setTag(R.id.renlera_id, "inner") })
        }
        activity.add(box)
        activity.add(Button(activity).apply { setTag(R.id.renlera_id, "ghost"); visibility = View.INVISIBLE })
        activity.add(Button(activity).apply { setTag(R.id.renlera_id, "flat") }, height = 0)
        idle(300)
        val nodes = domFrames().last().nodes
        // The sensitive box's inner button, the invisible button and the zero-height button add no
        // ids.
        assertEquals(listOf("buy"), nodes.mapNotNull { it.idText })
        // The sensitive box is the fifth row, after the four original ones, and is masked.
        assertEquals("#ccc", domFrames().last().column()[4].style("background-color"))
    }

    @Test
    fun flutterHostsAreReadThroughTheirAccessibilityTree() {
        val activity = inspect()
        activity.add(FlutterView(activity))
        idle(300)
        val nodes = domFrames().last().nodes
        val host = nodes.single { it.label?.endsWith("FlutterView") == true }
        val pay = nodes.single { it.parent == host.id }
        // The Flutter node is 200 by 80 px at 20,10 from the host view; at density 2 that gives
        // left 10px, top 5px and width 100px.
        assertEquals(listOf("Button", "Pay", "10px", "5px", "100px"), listOf(pay.label, pay.text, pay.style("left"), pay.style("top"), pay.style("width")))
    }

    @Test
    fun anOpaqueViewDropsTheMaskedRectsItCovers() {
        val activity = startHost()
        fun covered(color: Int) = FrameLayout(activity).apply {
            addView(TextView(activity).apply { SensitiveViews.markNoCapture(this) }, FrameLayout.LayoutParams(100, 50))
            addView(View(activity).apply { setBackgroundColor(color) }, FrameLayout.LayoutParams(200, 100))
        }
        // In each layout a 200 by 100 view covers a 100 by 50 no-capture text. The white view is
        // opaque, and the other is half transparent.
        val opaque = covered(Color.WHITE)
        val clear = covered(Color.argb(128, 255, 255, 255))
        activity.add(opaque)
        activity.add(clear)
        Renlera.sessionReplayStart()
        idle(300)
        val tops = replayFrames().last().rects.map { it[1].toInt() }
        val top = { view: View -> IntArray(2).also { view.getLocationInWindow(it) }[1] }
        // The rect under the half-transparent cover stays, but the rect under the opaque cover is
        // dropped.
        assertTrue(top(clear) in tops)
        assertFalse(top(opaque) in tops)
        // Four rects remain: password, the column's no-capture view, the sensitive view and the
        // text under the clear cover.
        assertEquals(4, tops.size)
    }

    @Test
    fun duplicateExplicitIdsKeepBothNodesAndOnlyTheFirstId() {
        val activity = inspect()
        activity.add(Button(activity).apply { setTag(R.id.renlera_id, "buy") })
        idle(300)
        val column = domFrames().last().column()
        // The first "buy" keeps its id, and the second one gets none.
        assertEquals(listOf("buy", null), column.filter { it.label == "Button" }.map { it.idText })
        // Every node still gets its own id.
        assertEquals(column.size, column.map { it.id }.toSet().size)
    }

    @Test
    fun touchMovesAreThrottledWhileDownAndUpAlwaysPass() {
        val activity = startHost()
        val pointers = ArrayList<Int>()
        // The tracker passes each pointer's type: 0 for down, 1 for move, 2 for up.
        val tracker = TouchTracker { type, _, _ -> pointers.add(type) }
        tracker.attach(activity.window, activity.window.decorView)
        val y = IntArray(2).also { activity.title.getLocationInWindow(it) }[1] + 5f
        touch(activity, MotionEvent.ACTION_DOWN, 5f, y)
        touch(activity, MotionEvent.ACTION_MOVE, 6f, y)
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        // This move comes 10 ms after the last one passed and is dropped; the next one, 40 ms
        // later, passes.
        touch(activity, MotionEvent.ACTION_MOVE, 7f, y)
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        touch(activity, MotionEvent.ACTION_MOVE, 8f, y)
        touch(activity, MotionEvent.ACTION_UP, 8f, y)
        assertEquals(listOf(0, 1, 1, 2), pointers)
        tracker.detach()
        // After detach the window callback no longer holds this tracker.
        assertFalse((activity.window.callback as WindowCallbackWrapper).tracker === tracker)
    }
}
