/*
 * Drives a host screen through the Renlera facade's public calls under Robolectric and prints what
 * the frame page inside the SDK's WebView received. ShopActivity's onCreate starts the SDK and
 * builds a three-view column. The test builds that activity, finds its one RenleraWebView among
 * the decor view's children, and gets the page for it from FramePageShadow. Each step runs an
 * action, advances the main looper 300 ms in 16 ms slices, and prints only the new page messages
 * that are not frames; show prints one decoded frame.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.frame.RenleraWebView
import app.renlera.sdk.InitOptions
import app.renlera.sdk.R
import app.renlera.sdk.Renlera
import framepage.DecodedFrame
import framepage.FramePage
import framepage.FramePageShadow
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** A host app's screen: a title, a password field and a buy button with a renleraId. */
class ShopActivity : Activity() {
    /**
     * The hook casts its payload to JSONObject and reads its hook string, so it only works when
     * the page sends an object payload with that field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A host app starts the SDK where it starts, with an identity and a hook.
        Renlera.initSdk(
            this, "demo-channel", "visitor-42", hashMapOf("plan" to "pro"), InitOptions(),
            hashMapOf("onSurveyShown" to { payload: Any? -> "host saw " + (payload as JSONObject).getString("hook") }),
        )
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A width of -1 is MATCH_PARENT, and each of the three rows is 120 px high.
        column.addView(TextView(this).apply { text = "Shop" }, LinearLayout.LayoutParams(-1, 120))
        column.addView(EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }, LinearLayout.LayoutParams(-1, 120))
        // The tag under R.id.renlera_id gives the button the id buy.
        column.addView(Button(this).apply { text = "Buy"; setTag(R.id.renlera_id, "buy") }, LinearLayout.LayoutParams(-1, 120))
        setContentView(column)
    }
}

/**
 * Runs [ShopActivity] under Robolectric, with the frame page stand-in of stubs/ in the WebView, and
 * prints step by step what the page received and what the SDK handed back to the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleHostApp {
    /**
     * This is set in run once the WebView is found, so a step or show call made before that
     * throws.
     */
    private lateinit var page: FramePage
    /**
     * This counts the page.received entries already printed, so the next step prints only the ones
     * after them.
     */
    private var seen = 0

    /** The main looper runs as on a device: a frame every 16 ms. */
    private fun runFor(millis: Long) = repeat((millis / 16).toInt()) {
        // The division is integer division, so 300 ms gives 18 slices, or 288 ms, and the
        // remainder is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun step(title: String, action: () -> Unit) {
        println("\n== $title")
        action()
        runFor(300)
        // Frame messages are skipped here because show prints decoded frames on its own.
        page.received.drop(seen).filter { it.getString("type") != "frame" }.forEach { println("  page received: $it") }
        // This is updated after printing, so a message that arrives during the next action still
        // counts as new.
        seen = page.received.size
    }

    private fun show(frame: DecodedFrame) {
        println("  page decoded a ${if (frame.replay) "replay" else "DOM mirror"} frame of ${frame.width}x${frame.height}, ${frame.nodes.size} nodes:")
        frame.nodes.forEach { println("    ${it.label ?: "node"}${it.idText?.let { id -> " #$id" } ?: ""}: ${it.style}") }
        if (frame.rects.isNotEmpty()) println("    masked rects: ${frame.rects}")
        if (frame.pointers.isNotEmpty()) println("    pointers: ${frame.pointers}")
    }

    @Test
    fun run() {
        // In paused mode, Choreographer callbacks only fire as the looper clock advances, one
        // frame per 16 ms, so runFor's slices drive MirrorSession's ticks.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        lateinit var activity: ShopActivity
        println("== initSdk in ShopActivity.onCreate")
        activity = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        runFor(300)
        val decor = activity.window.decorView as ViewGroup
        // single() throws unless exactly one RenleraWebView is a direct child of the decor view.
        val webView = (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<RenleraWebView>().single()
        page = FramePageShadow.pageOf(webView)
        // Messages from startup are printed unfiltered, frames included.
        page.received.forEach { println("  page received: $it") }
        seen = page.received.size
        println("  hook results the page got back: ${page.hookResults}")

        step("trackEvent") { Renlera.trackEvent("add_to_cart", hashMapOf("sku" to "A1")) }
        step("setIdentity, then getIdentity") {
            Renlera.setIdentity("visitor-42", hashMapOf("email_verified" to true))
            Renlera.getIdentity { identity, error -> println("  SDK handed back: $identity ${error ?: ""}") }
        }
        step("startSurvey") { Renlera.startSurvey("welcome-survey") }
        println("  overlay visible: ${webView.isShown}, hook results: ${page.hookResults}")
        step("closeSurvey") { Renlera.closeSurvey() }
        println("  overlay visible: ${webView.isShown}")
        step("debug") { Renlera.debug { text, error -> println("  SDK handed back: $text ${error ?: ""}") } }
        // page.frames.last() throws when no frame has arrived yet, so this line relies on the
        // inspector having turned on the DOM mirror.
        step("deep link to the inspector") { Renlera.handleDeepLink("renlera-x://renlera-demo-channel/inspector") }
        show(page.frames.last())
        step("sessionReplayStart, then a tap on the title") {
            Renlera.sessionReplayStart()
            // While replay is off, each tick clears the recorded pointers, so the tap has to wait
            // until the page has switched replay on.
            runFor(300)
            val now = SystemClock.uptimeMillis()
            // The down and up share one time and point, forming a single tap in decor-view
            // coordinates.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40f, 150f, 0))
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40f, 150f, 0))
        }
        // This throws when no replay frame has arrived.
        show(page.frames.last { it.replay })
        step("closeSdk") { Renlera.closeSdk() }
    }
}
