/*
 * Stand-in for the frame page, the maker's web SDK that the real WebView loads from the maker's
 * servers and that can't be had here. This Robolectric shadow of android.webkit.WebView plays the
 * page: it loads by calling the client's onPageFinished and posting SdkLoaded, reads every
 * `window.renlera.receive(...)` call, and hands each message to a [FramePage], which acts on it.
 * Registered in src/test/resources/robolectric.properties.
 */
package framepage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class FramePageShadow : ShadowWebView() {
    @field:RealObject
    private lateinit var webView: WebView

    val page = FramePage(::toNative)

    /** Every URL loaded, in order; about:blank included. */
    val loads = ArrayList<String>()

    /** When set, the page can't be reached: a load ends in a main-frame error instead. */
    var offline = false

    @Implementation
    override fun loadUrl(url: String?) {
        super.loadUrl(url)
        val loaded = url ?: return
        loads.add(loaded)
        if (loaded == "about:blank") {
            page.reset()
            return
        }
        // A page loads after the call returns, as in a browser.
        Handler(Looper.getMainLooper()).post {
            if (offline) {
                webViewClient?.onReceivedError(webView, PageRequest(loaded), PageError(WebViewClient.ERROR_HOST_LOOKUP, "host unreachable"))
                return@post
            }
            page.reset()
            webViewClient?.onPageFinished(webView, loaded)
            toNative(JSONObject().put("type", "SdkLoaded"))
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script == null || !script.startsWith(RECEIVE) || !script.endsWith(")")) return
        val json = JSONTokener(script.substring(RECEIVE.length, script.length - 1)).nextValue() as String
        page.receive(JSONObject(json))
    }

    /** What the page's `RenleraAndroid.postMessage(json)` does. */
    private fun toNative(message: JSONObject) {
        val bridge = getJavascriptInterface("RenleraAndroid") ?: return
        val postMessage = bridge.javaClass.getMethod("postMessage", String::class.java)
        postMessage.isAccessible = true
        postMessage.invoke(bridge, message.toString())
    }

    companion object {
        private const val RECEIVE = "window.renlera.receive("

        /** The page inside [webView]. */
        fun pageOf(webView: WebView): FramePage = Shadow.extract<FramePageShadow>(webView).page

        fun of(webView: WebView): FramePageShadow = Shadow.extract(webView)
    }
}

/** A request for [url], as the WebView hands one to its client. */
class PageRequest(private val url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** A load error, as the WebView hands one to its client. */
class PageError(private val code: Int, private val text: String) : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription(): CharSequence = text
}
