package app.frame

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.renlera.sdk.Renlera
import mirror.ScreenMirror
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The hidden WebView that holds the frame page, and the bridge to it. The page posts JSON messages
 * to `RenleraAndroid.postMessage`; native code calls `window.renlera.receive` with JSON text.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class RenleraWebView(
    context: Context,
    private val recoverReference: RecoverReference,
    disableMirror: Boolean,
    private val resolveOverlayContextProvider: () -> Activity?,
    hardwareLayer: Boolean,
) : WebView(context) {
    /** True from the page's SdkLoaded until the bridge is torn down. */
    @Volatile var ready = false
    /** The page's inspector or editor wants the DOM mirror. */
    @Volatile var inspect = false
    /** The page records a session replay and wants replay frames. */
    @Volatile var replay = false
    /** Hook UUID to the host's hook, a `(Any?) -> Any?`. */
    val hooksRegistry = ConcurrentHashMap<String, Any>()
    val mirror: ScreenMirror? = if (disableMirror) null else ScreenMirror(this)
    /** The frame page: the manifest's `app.renlera.sdk.FRAME_URL`, else the default address. */
    val baseUrl: String =
        DeviceInfo.getMetaDataString(context, "app.renlera.sdk.FRAME_URL") ?: WebViewUrls.FRAME_URL
    var retryCount = 0
    var recovering = false

    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbacks = ConcurrentHashMap<Int, (Any?, Exception?) -> Unit>()
    private val nextCallbackId = AtomicInteger()
    private var onSdkLoaded: (() -> Unit)? = null
    private var onBridgeUnavailable: ((List<Any?>, ((Any?, Exception?) -> Unit)?) -> Unit)? = null

    init {
        visibility = View.INVISIBLE
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        webViewClient = FrameWebViewClient(this)
        addJavascriptInterface(PageBridge(), "RenleraAndroid")
        setHardwareLayer(hardwareLayer)
        loadFrame(baseUrl)
    }

    /** What the page calls; each message is handled on the main thread. */
    private inner class PageBridge {
        @JavascriptInterface
        fun postMessage(json: String) {
            mainHandler.post { onPageMessage(json) }
        }
    }

    private fun onPageMessage(json: String) {
        try {
            val message = JSONObject(json)
            when (message.optString("type")) {
                "SdkLoaded" -> {
                    ready = true
                    onSdkLoaded?.invoke()
                }
                "response" -> {
                    val callback = callbacks.remove(message.optInt("id")) ?: return
                    if (message.has("error")) {
                        callback(null, Exception(message.optString("error")))
                    } else {
                        callback(message.opt("result").takeUnless { it == JSONObject.NULL }, null)
                    }
                }
                "hook" -> onHook(message.optString("hookId"), message.optJSONObject("payload"))
                "visibility" ->
                    visibility = if (message.optBoolean("visible")) View.VISIBLE else View.INVISIBLE
                "inspect" -> inspect = message.optBoolean("enabled")
                "replay" -> if (message.optBoolean("enabled")) startReplay() else replay = false
            }
        } catch (e: Exception) {
            RemoteLogger.error("WebView", "error while handling a page message", e)
        }
    }

    private fun onHook(hookId: String, payload: JSONObject?) {
        @Suppress("UNCHECKED_CAST")
        val hook = hooksRegistry[hookId] as? (Any?) -> Any? ?: return
        val result = hook(payload)
        // Hooks built by makeHooks answer later, through Renlera.onHookResult.
        if (!Renlera.isPendingHookResult(result)) {
            sendHookResult(payload?.optString("hook_id").orEmpty(), result)
        }
    }

    /**
     * Sends a command; [callback] gets the page's answer. When the bridge can't take it, the
     * command goes to the unavailable handler instead.
     */
    fun send(cmd: List<Any?>, callback: ((Any?, Exception?) -> Unit)?) {
        val message = JSONObject().put("type", "command").put("command", JSONArray(cmd))
        val id = if (callback != null) nextCallbackId.incrementAndGet() else 0
        if (callback != null) {
            callbacks[id] = callback
            message.put("id", id)
        }
        if (ready && postToPage(message)) return
        callbacks.remove(id)
        // Not ready first, so that the facade queues the command instead of sending it back here.
        ready = false
        onBridgeUnavailable?.invoke(cmd, callback)
    }

    /** Sends a command that the page takes at any time, outside the command queue. */
    fun sendClient(cmd: List<Any?>) {
        postToPage(JSONObject().put("type", "client").put("command", JSONArray(cmd)))
    }

    fun sendHookResult(hookId: String, result: Any?) {
        postToPage(
            JSONObject().put("type", "hookResult").put("hookId", hookId).put("result", JSONObject.wrap(result)),
        )
    }

    fun setDebugMode(enabled: Boolean) {
        setWebContentsDebuggingEnabled(enabled)
        postToPage(JSONObject().put("type", "config").put("debug", enabled))
    }

    fun setReplayTelemetry(enabled: Boolean) {
        postToPage(JSONObject().put("type", "config").put("replayTelemetry", enabled))
    }

    fun setHardwareLayer(enabled: Boolean) {
        setLayerType(if (enabled) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE, null)
    }

    fun setOnSdkLoaded(handler: () -> Unit) {
        onSdkLoaded = handler
        if (ready) handler()
    }

    fun setOnBridgeUnavailable(handler: (List<Any?>, ((Any?, Exception?) -> Unit)?) -> Unit) {
        onBridgeUnavailable = handler
    }

    fun startReplay() {
        replay = true
    }

    /** Fails the waiting callbacks, forgets hooks and handlers, and loads a fresh frame page. */
    fun destroyBridge(onDone: (() -> Unit)?) {
        val waiting = callbacks.values.toList()
        callbacks.clear()
        waiting.forEach { it(null, Exception("Renlera bridge closed")) }
        hooksRegistry.clear()
        onSdkLoaded = null
        ready = false
        inspect = false
        replay = false
        loadFrame(baseUrl)
        onDone?.invoke()
    }

    /** Loads [url], or about:blank for null. */
    fun loadFrame(url: String?) {
        loadUrl(url ?: "about:blank")
    }

    fun onRecover() {
        recoverReference.onRecover()
    }

    /** Runs [script] with `el` bound to the page's mirror element, when the page has one. */
    fun runScript(script: String) {
        evaluateJavascript(
            "(function(){var el=document.getElementById(\"renlera-mirror\");if(el){$script}})()",
            null,
        )
    }

    fun activityProvider(): Activity? = resolveOverlayContextProvider()

    /** Calls `window.renlera.receive` with [message]; false when the WebView refused it. */
    internal fun postToPage(message: JSONObject): Boolean {
        val script = "window.renlera.receive(" + JSONObject.quote(message.toString()) + ")"
        return try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                evaluateJavascript(script, null)
            } else {
                mainHandler.post { evaluateJavascript(script, null) }
            }
            true
        } catch (e: Exception) {
            RemoteLogger.error("WebView", "error while posting to the frame page", e)
            false
        }
    }

    companion object {
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 1000L

        /** True when [failingUrl] is the frame page itself. */
        fun shouldReportError(frame: RenleraWebView, view: WebView, failingUrl: String?): Boolean =
            view === frame && failingUrl != null && failingUrl.startsWith(frame.baseUrl)

        /** Logs a failed frame load and, up to 3 times, reloads the page after a growing delay. */
        fun reportError(frame: RenleraWebView, url: String?, error: String) {
            RemoteLogger.error("WebView", "frame page failed: $error $url")
            // A reload already waiting is enough: the failures before it add none.
            if (frame.recovering || frame.retryCount >= MAX_RETRIES) return
            frame.recovering = true
            frame.retryCount++
            frame.mainHandler.postDelayed({
                frame.recovering = false
                frame.loadFrame(frame.baseUrl)
            }, RETRY_DELAY_MS * frame.retryCount)
        }
    }
}
