/*
 * Routes navigation and load events from the frame WebView back into that frame. Navigations to
 * trusted hosts stay in the WebView, and all others go to an external activity. Main-frame network
 * and HTTP errors are passed to reportError. A renderer crash shuts down the mirror and detaches
 * the frame before onRecover runs. A finished load of the frame's own page resets the retry state
 * and restarts the mirror on the main thread through reloadMirror.
 */
package app.frame

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI

class FrameWebViewClient internal constructor(private val frame: RenleraWebView) :
  WebViewClient() {
    /**
     * Returning false lets the WebView load trusted URLs itself. Every other URL is consumed and
     * returns true, even when there is no activity or startActivity throws, so the frame never
     * navigates away.
     */
    fun openExternally(uri: Uri): Boolean {
        if (WebViewUrls.isTrustedHost(uri.host, uri.path)) {
            return false
        }

        try {
            frame.activityProvider()?.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (exception: Exception) {
            RemoteLogger.error("WebView", "no activity to open $uri", exception)
        }
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return openExternally(Uri.parse(url))
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return openExternally(request.url)
    }

    override fun onReceivedError(
      view: WebView,
      errorCode: Int,
      description: String?,
      failingUrl: String?,
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // From API 23 the request variant below reports; the base class forwards it here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return
        }
        if (view !== frame) {
            return
        }
        if (!RenleraWebView.shouldReportError(frame, view, failingUrl)) {
            return
        }
        // The message reads "network_error:<code> <description>" and ends in a space when
        // description is null.
        RenleraWebView.reportError(
          frame,
          failingUrl,
          "network_error:$errorCode ${description ?: ""}",
        )
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)

        // Subresource failures are skipped, so only a failed page load is reported.
        if (view !== frame || !request.isForMainFrame) {
            return
        }

        RenleraWebView.reportError(
          frame,
          request.url?.toString(),
          "network_error:${error.errorCode} ${error.description ?: ""}",
        )
    }

    override fun onReceivedHttpError(
      view: WebView,
      request: WebResourceRequest,
      errorResponse: WebResourceResponse,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Only 4xx and 5xx main-frame responses count; a 404 is reported as "http_error:404".
        if (view !== frame || !request.isForMainFrame || errorResponse.statusCode < 400) {
            return
        }
        RenleraWebView.reportError(
          frame,
          request.url?.toString(),
          "http_error:${errorResponse.statusCode}",
        )
    }

    /**
     * Returning true marks the crash as handled, so the app process is not killed. This holds even
     * for WebViews other than the frame.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (view === frame) {
            RemoteLogger.debug("Core", "Renlera frame renderer gone")
            frame.inspect = false

            // Stops the session and the lifecycle hook and clears the hook, leaving reloadMirror
            // to attach a fresh one after the next frame load.
            frame.mirror?.session?.pause()
            frame.mirror?.session?.stop()
            frame.mirror?.lifecycleHook?.stop()
            frame.mirror?.lifecycleHook = null

            // Drop the dead frame and detach it from the layout before recovering.
            frame.loadFrame(null)
            (frame.parent as? ViewGroup)?.removeView(frame)

            frame.onRecover()
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // A blank page returns here and so does not reset retryCount or recovering.
        if (url == "about:blank") return

        val baseUrl = frame.baseUrl
        // With a baseUrl set, the page belongs to the frame when its URL starts with that value.
        // Otherwise the parsed host and path must pass isTrustedHost, and an unparsable URL never
        // counts.
        val isFrameUrl = if (baseUrl != null) {
          url.startsWith(baseUrl)
        } else {
          val uri = try {
            URI(url)
          } catch (exception: Exception) {
            null
          }
          uri != null && WebViewUrls.isTrustedHost(uri.host, uri.path)
        }
        if (!isFrameUrl) return

        frame.retryCount = 0
        frame.recovering = false

        // Restart the mirror on the main thread once the frame page has loaded.
        frame.mirror?.let {
          Handler(Looper.getMainLooper()).post {
            reloadMirror(frame)
          }
        }
    }

    companion object {
        /**
         * Stops any existing session and hook, attaches the mirror to the current activity, then
         * runs a script that keeps the element laid out but fully transparent, unclickable and
         * unselectable. It does nothing without an activity and logs exceptions instead of
         * throwing them.
         */
        internal fun reloadMirror(frame: RenleraWebView) {
            try {
                val activity = frame.activityProvider() ?: return
                frame.mirror?.session?.suspended = false
                frame.mirror?.session?.stop()
                frame.mirror?.lifecycleHook?.stop()
                frame.mirror?.lifecycleHook = null
                frame.mirror?.attach(activity, null)
                frame.runScript(
                  "el.style.display = 'block'; el.style.opacity = '0'; " +
                    "el.style.pointerEvents = 'none'; el.style.userSelect = 'none'; " +
                    "el.style.webkitUserSelect = 'none'; el.style.webkitTouchCallout = 'none';",
                )
            } catch (exception: Exception) {
                RemoteLogger.error("Core", "error while restarting mirror after reload", exception)
            }
        }
    }
}
