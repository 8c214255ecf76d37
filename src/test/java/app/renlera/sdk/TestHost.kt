package app.renlera.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.frame.RenleraWebView
import app.privacy.SensitiveViews
import framepage.FramePage
import framepage.FramePageShadow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** A host Activity made of real views, as the mirror's jobs name them. */
class HostActivity : Activity() {
    lateinit var title: TextView
    lateinit var password: EditText
    lateinit var buy: Button
    lateinit var hidden: View
    lateinit var masked: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title = TextView(this).apply { text = "Welcome" }
        password = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        buy = Button(this).apply { text = "Buy"; setTag(R.id.renlera_id, "buy") }
        hidden = TextView(this).apply { text = "card 4242"; SensitiveViews.markNoCapture(this) }
        masked = TextView(this).apply { text = "balance"; SensitiveViews.markSensitive(this) }
        listOf(title, password, buy, hidden, masked).forEach {
            column.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100))
        }
        setContentView(column)
    }
}

/** Renlera is a process singleton; Robolectric keeps it between tests, so each test starts it afresh. */
fun resetRenlera() {
    Renlera.webView()?.destroy()
    val fresh = mapOf(
        "context" to null, "webView" to null, "channelId" to null, "initialized" to false,
        "lifecycleSubscribed" to false, "resumedActivityRef" to null, "identity" to null,
        "visitorProperties" to null, "secondarySDK" to null, "initOptions" to InitOptions(),
    )
    for ((name, value) in fresh) {
        Renlera::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Renlera, value)
    }
    (Renlera::class.java.getDeclaredField("commandsQueue").apply { isAccessible = true }.get(Renlera) as ArrayDeque<*>).clear()
}

fun Renlera.webView(): RenleraWebView? =
    Renlera::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(this) as RenleraWebView?

/** The frame's renderer dies, as the WebView reports it to its client. */
fun rendererGone(webView: RenleraWebView) {
    webView.webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    })
}

fun page(): FramePage = FramePageShadow.pageOf(Renlera.webView()!!)

/**
 * Lets [millis] pass on the main looper a frame at a time, at least two frames: a layout pass
 * holds back other messages until the next frame.
 */
fun idle(millis: Long = 32) {
    repeat(maxOf(millis / 16, 2).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

lateinit var hostController: ActivityController<HostActivity>

/**
 * A host Activity that starts the SDK in onCreate, as host apps do, then resumes with the frame
 * page loaded; [before] runs first, on a fresh SDK.
 */
fun startHost(
    options: InitOptions = InitOptions(),
    hooks: HashMap<String, Any>? = null,
    before: () -> Unit = {},
): HostActivity {
    resetRenlera()
    before()
    // Frames come at vsync, 16 ms apart, while the clock runs: the mirror asks for a frame each frame.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val controller = Robolectric.buildActivity(HostActivity::class.java).create()
    hostController = controller
    Renlera.initSdk(controller.get(), "CH", "u1", hashMapOf("plan" to "pro"), options, hooks, "fr")
    controller.start().resume().visible()
    idle()
    return controller.get()
}
