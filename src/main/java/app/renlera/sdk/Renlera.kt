package app.renlera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.frame.DeepLinkParser
import app.frame.DeviceInfo
import app.frame.OverlayAttachListener
import app.frame.PendingHookPayload
import app.frame.ProcessNames
import app.frame.RecoverReference
import app.frame.RemoteLogger
import app.frame.RenleraWebView
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap

/**
 * Renlera
 *
 * High-level Kotlin facade that manages a hidden WebView bridge for the Renlera JS SDK,
 * handles initialization, lifecycle, and command relay.
 *
 * Thread-safety: public APIs guard WebView initialization with `synchronized`.
 * Commands queue when the bridge is not ready and flush on `SdkLoaded`.
 */
@SuppressLint("StaticFieldLeak")
@Keep
object Renlera : Application.ActivityLifecycleCallbacks {
    // Configuration and runtime references
    private var context: Context? = null
    private var webView: RenleraWebView? = null
    private var channelId: String? = null

    /** True if the Renlera JS SDK is fully initialized. */
    private var initialized = false
    /**
     * True once `registerActivityLifecycleCallbacks` has been called for the
     * process. Guards against double-registration when `initSdk` runs before
     * the deferred `initSdkWithContextOnly` has executed.
     */
    private var lifecycleSubscribed = false

    /**
     * Views currently inside their inset-application handler. Prevents recursive
     * chains when a frame change fires a follow-up inset dispatch.
     */
    private val applyingInsetsViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    /** Views with a one-shot post-layout frame pass already queued. */
    private val pendingPostLayoutFrameViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Per-WebView inset-listener bindings. Rebound when either the decor
     * view or the target parent changes so stale listeners cannot mutate a
     * detached frame.
     */
    private val overlayInsetsBindings = WeakHashMap<RenleraWebView, Pair<View, FrameLayout>>()
    /** Activities seen by the lifecycle callbacks, held weakly. */
    private val activitySet: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    /** Most recently resumed Activity, held weakly. */
    @Volatile private var resumedActivityRef: WeakReference<Activity>? = null
    /**
     * The stored identity and properties are reused by onRecover and by deferred init.
     */
    private var identity: String? = null
    private var visitorProperties: HashMap<String, Any>? = null
    private var secondarySDK: Pair<String, String>? = null
    // Initialization options configurable by the integrator
    private var initOptions: InitOptions = InitOptions()

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    private fun postToMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    // Queue of commands waiting for SDK readiness
    private val commandsQueueMaxSize = 100
    /**
     * Each entry pairs a command list with its optional response callback. Entries are replayed in
     * FIFO order on SdkLoaded.
     */
    private val commandsQueue = ArrayDeque<Pair<List<Any?>, ((Any?, Exception?) -> Unit)?>>()

    /**
     * Send a command to the hidden WebView bridge once initialized; otherwise enqueue until ready.
     * @param cmd JSON-serializable command list forwarded to the JS SDK
     * @param callback Optional callback invoked with the bridge response or an exception
     */
    @Synchronized
    private fun sendCommand(cmd: List<Any?>, callback: ((Any?, Exception?) -> Unit)? = null) {
        // Commands go straight to the bridge only when the WebView reports ready and the init
        // handshake has finished. Otherwise they wait in commandsQueue.
        webView?.let {
            if (it.ready && initialized) {
                it.send(cmd, callback)
                return
            }
        }
        // The queue holds at most 100 commands. Beyond that, a command and its callback are
        // dropped with a log, and the callback is never invoked.
        if (commandsQueue.size < commandsQueueMaxSize) {
            commandsQueue.add(cmd to callback)
        } else {
            RemoteLogger.error(
                scope = "Command",
                message = "Renlera SDK not yet initialized — please init before sending more commands.",
            )
        }
    }

    /**
     * Convert the platform hook map into JS-ready IDs.
     * - "version" passes through unchanged.
     * - Any other hook gets a UUID and is registered in the WebView's hook registry.
     */
    @Synchronized
    private fun constructHooks(hooks: HashMap<String, Any>): HashMap<String, String> {
        val constructedHook = hashMapOf<String, String>()

        for (h in hooks) {
            if (h.key == "version") {
                // A "version" value that is not a String is sent as its toString().
                constructedHook[h.key] = h.value as? String ?: h.value.toString()
                continue
            }
            val uuid = UUID.randomUUID().toString()
            // The UUID is returned to JS even when no WebView exists; the hook is then not put in
            // any registry.
            webView?.hooksRegistry?.put(uuid, h.value)
            constructedHook[h.key] = uuid
        }

        return constructedHook
    }

    /**
     * Best-effort extraction of the native hook id from an inbound hook payload.
     * The JS layer may forward either:
     * - a `Map`
     * - a `JSONObject`
     */
    private fun extractNativeHookId(payload: Any?): String? {
        return when (payload) {
            // `Map` entries are stringly-keyed on the wire. Just extract the hook id.
            is Map<*, *> -> payload["hook_id"] as? String
            // A blank id counts as missing.
            is JSONObject -> payload.optString("hook_id").takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * Serialize the outbound payload passed to user-defined hooks.
     */
    private fun stringifyHookPayload(payload: Any?): String = when (payload) {
        is String -> payload
        is Map<*, *>, is List<*>, is Array<*> -> payload.toString()
        is Number, is Boolean -> payload.toString()
        else -> payload?.toString() ?: ""
    }

    // Ensure we observe host app lifecycle
    /**
     * Register the process-wide [Application.ActivityLifecycleCallbacks] used to host the
     * SDK's invisible WebView. Idempotent via [lifecycleSubscribed] — repeat
     * calls (e.g. from `initWebview` after the facade has already
     * deferred-registered in `initSdkWithContextOnly`) are no-ops.
     *
     * @param context Any context; its application context is used so we
     *                only register once per `Application` instance, even if the
     *                caller passes an `Activity`.
     */
    @Synchronized
    private fun ensureActivityLifecycleCallbacksRegistered(context: Context) {
        // Registration happens once per process. Both initWebview and initSdkWithContextOnly call
        // this function.
        if (lifecycleSubscribed) return
        val appContext = context.applicationContext
        (appContext as Application).registerActivityLifecycleCallbacks(this)
        lifecycleSubscribed = true
    }

    // Initialize or rebuild the WebView bridge if needed
    /**
     * Initialize the hidden WebView bridge and bind bridge handlers.
     * Uses a per-process WebView data directory suffix on Android P+ when running
     * in a non-default process to avoid conflicts with other WebView instances.
     */
    @Synchronized
    private fun initWebview(context: Context) {
        ensureActivityLifecycleCallbacksRegistered(context)
        // Seed the overlay parent from the caller context when no resumed
        // Activity is known yet and the caller hands us an Activity.
        val currentResumed = resumedActivityRef?.get()
        // The caller's Activity is used as the overlay host only until a resume has recorded one.
        if (context is Activity && currentResumed == null) {
            resumedActivityRef = WeakReference(context)
        }

        // Only call setDataDirectorySuffix in secondary processes (P+ restriction).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val currentProcessName = Application.getProcessName()
                val appPackageName = context.packageName

                // The data directory suffix is applied only in a non-default process, i.e. when
                // the process name differs from the package name.
                if (!currentProcessName.isNullOrBlank() && !appPackageName.isNullOrBlank() && currentProcessName != appPackageName) {
                    // WebView throws if the suffix is set after a WebView was already created in
                    // this process. The catch below logs it and initialization continues.
                    WebView.setDataDirectorySuffix(ProcessNames.sanitizeProcessName(currentProcessName))
                }
            } catch (e: Exception) {
                RemoteLogger.error(
                    scope = "Command",
                    message = "error while calling initWebview",
                    throwable = e,
                )
            }
        }
        // Replace any existing WebView
        webView?.destroy()

        // The overlay-context provider reads resumedActivityRef each time it is called, so it
        // follows later resumes rather than the Activity current at creation.
        webView = RenleraWebView(
            context, RecoverReference(this),
            initOptions.disableMirror,
            resolveOverlayContextProvider = { resumedActivityRef?.get() },
            initOptions.webViewHardwareLayer,
        ).apply {
            // When the bridge cannot take a command, the command is routed back through
            // sendCommand, which queues it if the SDK is not ready.
            setOnBridgeUnavailable { cmd, cb -> sendCommand(cmd, cb) }
        }
    }

    /**
     * Attempt to rebuild the WebView after a renderer crash/termination.
     * Destroys the existing instance, creates a new one, and re-initializes the SDK
     * using the previously configured channel and identifiers.
     */
    @Synchronized
    fun onRecover() {
        // Commands sent during the rebuild are queued until the new bridge reports SdkLoaded.
        initialized = false
        val oldWebView = webView
        // Clearing the reference is what makes initSdk build a fresh WebView, because initSdk only
        // calls initWebview when webView is null.
        webView = null
        if (oldWebView != null) {
            try {
                oldWebView.destroy()
            } catch (e: Exception) {
                RemoteLogger.error(
                    scope = "Core",
                    message = "error while destroying crashed webview",
                    throwable = e,
                )
            }
        }

        if (channelId != null && context != null) {
            // Recovery reuses the stored channel, identity, visitor properties and options.
            initSdk(this.context, channelId!!, identity, visitorProperties, initOptions)
            RemoteLogger.debug("Core", "webview recovering")
        } else {
            RemoteLogger.error("Core", "can't recover webview")
        }
    }

    /**
     * Send client/environment metadata to the Renlera JS SDK via the "client.internal" bridge channel.
     * Included metadata: app/api/sdk versions, OS/device, network/carrier when available, and locale.
     */
    @Synchronized
    private fun sendClientConfig(channelId: String) {
        val packageInfo = HashMap<String, Any?>().apply {
            this["app_version"] = DeviceInfo.getVersionName(context)
            this["api_version"] = "1.3.0"
            this["sdk_version"] = "4.1.0"
            this["os"] = Build.VERSION.SDK_INT.toString()
            this["brand_name"] = Build.BRAND
            this["manufacturer_name"] = Build.MANUFACTURER
            this["model_name"] = Build.MODEL
            this["device_name"] = Build.DEVICE
            this["platform"] = "android"
            // The secondary SDK fields are sent only if setSecondarySDK was called before this
            // point.
            if (secondarySDK != null) {
                this["secondary_sdk_version"] = secondarySDK!!.second
                this["secondary_sdk_name"] = secondarySDK!!.first
            }

            val networks = DeviceInfo.getActiveNetworkTypes(context)
            if (networks.isNotEmpty()) {
                this["networks"] = networks
            }

            // Carrier may be unavailable.
            DeviceInfo.getCarrierName(context)
                ?.let { this["carrier"] = it }

            // Use the language tag when available.
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Locale.toLanguageTag exists only from API 21.
                Locale.getDefault().toLanguageTag()
            } else {
                Locale.getDefault().language + "-" + Locale.getDefault().country
            }
            if (locale.isNotEmpty()) {
                this["locale"] = locale
            }
        }
        // Client metadata goes through sendClient, not the command queue. It is sent only after
        // init inside the SdkLoaded handler.
        webView?.sendClient(arrayListOf("client.internal", channelId, packageInfo))
    }

    /**
     * Convert a JSONObject into a Map, recursively converting nested JSONObject/JSONArray.
     * Used to normalize responses returned by the JS bridge.
     */
    private fun jsonObjectToHashMap(jsonObject: JSONObject): HashMap<String, Any?> {
        val out = HashMap<String, Any?>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            out[key] = convertJsonValue(jsonObject.opt(key))
        }
        return out
    }

    /**
     * Convert a JSONArray into a List, recursively converting nested JSONObject/JSONArray.
     * Used to normalize responses returned by the JS bridge.
     */
    private fun jsonArrayToList(jsonArray: JSONArray): List<Any?> {
        val out = ArrayList<Any?>(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            out.add(convertJsonValue(jsonArray.opt(i)))
        }
        return out
    }

    private fun convertJsonValue(value: Any?): Any? {
        return when (value) {
            is JSONObject -> jsonObjectToHashMap(value)
            is JSONArray -> jsonArrayToList(value)
            // JSONObject.NULL becomes Kotlin null, so callers never see the JSON sentinel.
            JSONObject.NULL -> null
            else -> value
        }
    }

    /**
     * Class-name prefixes of third-party Activities that must not host the overlay.
     */
    private val overlayForeignActivityPrefixes = arrayOf(
        "com.google.android.gms.ads.",
        "com.google.android.play.core.",
        "com.google.android.play.integrity.",
        "com.android.billingclient.",
        "androidx.browser.customtabs.",
        "com.facebook.ads.",
        "com.applovin.",
        "com.unity3d.",
        "com.ironsource.",
        "com.vungle.",
        "com.mbridge.",
        "com.chartboost.",
        "com.fyber.",
        "com.inmobi.",
    )

    /**
     * Whether [activity] may host the overlay.
     *
     * Matched by class name against fully-qualified prefixes so we don't need
     * a direct dependency on each vendor's classes.
     */
    private fun isOverlayEligible(activity: Activity): Boolean {
        val name = activity.javaClass.name
        // Matching is by class-name prefix only. A host subclass of a vendor Activity in another
        // package remains eligible.
        return overlayForeignActivityPrefixes.none { name.startsWith(it) }
    }

    /**
     * Track the Activity and attach the overlay to it.
     */
    private fun registerOverlay(activity: Activity) {
        activitySet.add(activity)
        updateOverlay(activity)
    }

    /**
     * Stop tracking the Activity and detach the overlay from it.
     */
    private fun unregisterOverlay(activity: Activity) {
        activitySet.remove(activity)
        removeOverlay(activity)
    }

    /**
     * Attach the hidden WebView to the current Activity's decorView root.
     * Removes any previous parent to avoid "already has a parent" exceptions.
     */
    private fun updateOverlay(activity: Activity) {
        val wv = webView ?: return

        val rootView = resolveOverlayParent(activity.window)
        if (rootView == null) {
            RemoteLogger.error("Overlay", "Unable to find root view")
            return
        }

        syncOverlayInWindow(activity.window, rootView, wv, "webview moved to top window")
    }

    /**
     * Detach the hidden WebView from the Activity's root view, if any.
     * Safe to call when not attached.
     */
    private fun removeOverlay(activity: Activity) {
        val wv = webView ?: return

        val rootView = resolveOverlayParent(activity.window)
        if (rootView == null) {
            RemoteLogger.error("Core", "Unable to find root view")
            return
        }

        // The z-order keeper is removed before the view, so its listener cannot bring a detached
        // WebView back to the front.
        removeOverlayZOrderKeeper(rootView)
        rootView.removeView(wv)
    }

    /**
     * Single source of truth for detaching the WebView from any previous parent
     * and wiring it into [parent]. Keeps the attach/detach pair in lockstep
     * instead of duplicating the logic anywhere else.
     */
    private fun attachWebViewToParent(parent: FrameLayout, wv: RenleraWebView, logReason: String) {
        try {
            // Mirror recording is cleared before reparenting, and again after the frame is applied
            // in syncOverlayInWindow.
            wv.mirror?.clearRecording()
            // Re-adding to the same parent is skipped. Only the z-order is reasserted in that
            // case.
            if (wv.parent != parent) {
                (wv.parent as? FrameLayout)?.let(::removeOverlayZOrderKeeper)
                (wv.parent as? ViewGroup)?.removeView(wv)
                parent.addView(wv, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                wv.bringToFront()
                // The second bringToFront runs after the current layout pass, covering siblings
                // the host adds in the same frame.
                wv.post { wv.bringToFront() }
                RemoteLogger.debug("Core", logReason)
            } else {
                wv.bringToFront()
                wv.post { wv.bringToFront() }
            }
        } catch (e: Exception) {
            // Failures are logged rather than thrown, because this runs inside Activity lifecycle
            // callbacks.
            RemoteLogger.error("Overlay", "error while attaching overlay: $logReason", e)
        }
    }

    /**
     * Resolve the host Activity's actual content view: the platform decor view
     * when it is a FrameLayout, otherwise the `android.R.id.content` view.
     */
    private fun resolveOverlayParent(window: Window): FrameLayout? {
        // When the decor view is itself a FrameLayout it is the parent. Otherwise the
        // android.R.id.content view is used.
        val platformDecorView = window.decorView as? FrameLayout
        if (platformDecorView != null) {
            return platformDecorView
        }
        return window.decorView.findViewById(android.R.id.content)
    }

    /**
     * Reassert all the invariants the hidden WebView needs under its current
     * Window after any layout-affecting change (fresh attach, keyboard open/
     * close, rotation, system-bar changes). Each step is independently
     * idempotent so it is safe to call on every invalidation event.
     */
    private fun syncOverlayInWindow(
        window: Window,
        parent: FrameLayout,
        wv: RenleraWebView,
        logReason: String,
    ) {
        // Order matters here. The WebView must be under parent before the insets listener is
        // installed, because that listener ignores insets unless view.parent == parent. The frame
        // is first applied with no IME, then requestApplyInsets delivers the real IME inset
        // through the listener.
        attachWebViewToParent(parent, wv, logReason)
        installOverlayInsetsHandling(window, parent, wv)
        installOverlayZOrderKeeper(parent, wv)
        applyOverlayFrame(window = window, parent = parent, view = wv, imeBottom = 0)
        wv.mirror?.clearRecording()
        ViewCompat.requestApplyInsets(wv)
    }

    /**
     * Writes the overlay's frame into the host layout, shrinking it by the part
     * of the IME inset that overlaps the parent.
     */
    fun applyOverlayFrame(window: Window, parent: FrameLayout, view: View, imeBottom: Int) {
        // The frame cannot be sized until the view is in a window. The listener re-applies it with
        // the same imeBottom once the view is attached, and nothing is written now.
        if (!ViewCompat.isAttachedToWindow(view)) {
            view.addOnAttachStateChangeListener(OverlayAttachListener(parent, window, imeBottom))
            return
        }

        val display = parent.resources.displayMetrics
        val windowWidth = display.widthPixels
        val windowHeight = display.heightPixels
        val parentAlreadyLaidOut = parent.width > 0 && parent.height > 0
        // The window size is only queried when the parent has no size yet. A laid-out parent's own
        // dimensions win.
        val currentWindowSize = if (parentAlreadyLaidOut) null else getCurrentWindowSize(window)
        val stableWidth = currentWindowSize?.first ?: 0
        val stableHeight = currentWindowSize?.second ?: 0

        // Set.add returns false when a pass is already queued, so each view gets at most one
        // post-layout retry at a time while its parent has no size.
        if (!parentAlreadyLaidOut && pendingPostLayoutFrameViews.add(view)) {
            parent.post {
                // The view is removed before re-running, so the rerun can queue another pass if
                // the parent is still unsized.
                pendingPostLayoutFrameViews.remove(view)
                // The view may have been detached or moved to another parent before the posted
                // pass runs.
                if (ViewCompat.isAttachedToWindow(view) && view.parent == parent) {
                    applyOverlayFrame(window, parent, view, imeBottom)
                }
            }
        }

        val baseW = if (parentAlreadyLaidOut) {
            parent.width
        } else {
            // If the stable window size comes back as 0, the raw display metrics are used instead.
            stableWidth.takeIf { it > 0 } ?: windowWidth
        }
        val defaultH = if (parentAlreadyLaidOut) {
            parent.height
        } else {
            stableHeight.takeIf { it > 0 } ?: windowHeight
        }
        // A parent with a height but zero width still supplies the height, while the width comes
        // from the window.
        val baseH = if (parent.height > 0) parent.height else defaultH

        // Only the part of the IME that overlaps the parent shrinks the overlay. When the parent
        // is laid out, defaultH equals baseH, so the whole imeBottom is subtracted: 2000 - 800 =
        // 1200. When the parent reports a height but no width, e.g. parent 1800 in a 2400 window
        // with an 800 IME, the 600px gap absorbs part of the IME and the height is 1800 - (800 -
        // 600) = 1600.
        var height = baseH - maxOf(0, imeBottom - maxOf(0, defaultH - baseH))
        // A result under a quarter of the parent is treated as bad inset data. With baseH 2000 the
        // threshold is 500. The overlay then takes the full parent height, and never less than
        // 1px.
        if (height < baseH / 4) {
            RemoteLogger.warn(
                "Overlay",
                "degenerate computed overlay height ${height}px (parent ${baseH}px, ime $imeBottom) — falling back to parent height",
            )
            height = maxOf(1, baseH)
        }

        // A fresh LayoutParams is created only when the view carries none of the FrameLayout kind.
        val lp = (view.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(baseW, height)
        // Nothing is written when the params already match. This function is re-entered from the
        // global-layout and insets listeners, and an unconditional requestLayout would keep
        // re-triggering them.
        if (lp.width == baseW &&
            lp.height == height &&
            lp.leftMargin == 0 &&
            lp.topMargin == 0 &&
            lp.rightMargin == 0 &&
            lp.bottomMargin == 0
        ) return

        lp.width = baseW
        lp.height = height
        lp.leftMargin = 0
        lp.topMargin = 0
        lp.rightMargin = 0
        lp.bottomMargin = 0
        view.layoutParams = lp
        view.requestLayout()
    }

    /**
     * Install the decor-view inset listener for the hidden WebView. Dispatching
     * IME insets down here lets the WebView own its own frame reaction instead
     * of being implicitly squeezed by Android's host resize.
     */
    private fun installOverlayInsetsHandling(window: Window, parent: FrameLayout, view: RenleraWebView) {
        val decorView = window.decorView
        val binding = decorView to parent
        // The listener is reinstalled only when the decor view or the parent changes. Repeated
        // syncs for the same pair are no-ops.
        if (overlayInsetsBindings[view] == binding) return
        overlayInsetsBindings[view] = binding

        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            if (!ViewCompat.isAttachedToWindow(view) || view.parent != parent || window.decorView !== decorView) {
                return@setOnApplyWindowInsetsListener insets
            }
            // Re-entrancy guard: applyOverlayFrame can trigger another inset dispatch on the same
            // view. add() returns false while a dispatch is already in progress, and the nested
            // call passes the insets through untouched.
            if (!applyingInsetsViews.add(view)) return@setOnApplyWindowInsetsListener insets
            // An IME that is hidden contributes 0, even if the insets still report a bottom value
            // for it.
            val keyboardBottom = if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            } else {
                0
            }
            try {
                applyOverlayFrame(window, parent, view, keyboardBottom)
                view.mirror?.clearRecording()
            } finally {
                // Removal sits in finally, so an exception while applying the frame cannot leave
                // the view permanently blocked from inset handling.
                applyingInsetsViews.remove(view)
            }
            // The insets are returned unchanged, so dispatch to other views is not consumed here.
            insets
        }
    }

    /**
     * Keep the WebView painted above host-app siblings when Android shuffles
     * the host layout, and re-apply the frame when it was laid out too small.
     */
    private fun installOverlayZOrderKeeper(parent: FrameLayout, wv: RenleraWebView) {
        // At most one listener is kept per parent. It is keyed by parent, and one left from an
        // earlier WebView (recovery or re-init) is replaced.
        if (overlayZOrderListeners[parent]?.first === wv) return
        removeOverlayZOrderKeeper(parent)
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // bringToFront requests a layout, which fires this listener again. Calling it only
            // when the WebView is not already the last child avoids a layout loop.
            if (wv.visibility == View.VISIBLE && wv.parent === parent && parent.getChildAt(parent.childCount - 1) !== wv) {
                wv.bringToFront()
            }
            // This re-sizes an overlay that was laid out at 1px or at no more than a quarter of
            // the parent, matching the degenerate-height rule in applyOverlayFrame.
            if (wv.parent === parent && parent.width > 0 && parent.height > 0 &&
                (wv.width <= 1 || wv.height <= parent.height / 4)
            ) {
                // A frame can only be re-applied when the parent's context is an Activity.
                // Otherwise there is no Window to pass, and the listener does nothing further.
                val window = (parent.context as? Activity)?.window ?: return@OnGlobalLayoutListener
                RemoteLogger.warn(
                    "Overlay",
                    "overlay laid out ${wv.width}x${wv.height} in a ${parent.width}x${parent.height} parent — re-applying frame",
                )
                applyOverlayFrame(window, parent, wv, 0)
            }
        }
        // Adding a listener to a dead ViewTreeObserver throws, so nothing is registered in that
        // case.
        if (!parent.viewTreeObserver.isAlive) return
        overlayZOrderListeners[parent] = wv to listener
        parent.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private val overlayZOrderListeners =
        WeakHashMap<FrameLayout, Pair<RenleraWebView, ViewTreeObserver.OnGlobalLayoutListener>>()

    private fun removeOverlayZOrderKeeper(parent: FrameLayout) {
        val listener = overlayZOrderListeners.remove(parent)?.second ?: return
        // Removing from a dead observer would also throw. The map entry is already dropped either
        // way.
        if (parent.viewTreeObserver.isAlive) {
            parent.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    /**
     * Current stable Window size, independent of the IME being visible.
     */
    private fun getCurrentWindowSize(window: Window): Pair<Int, Int> {
        // On Android R and above, the window bounds come from WindowMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = window.windowManager.currentWindowMetrics.bounds
            return bounds.width() to bounds.height()
        }

        val visibleFrame = Rect()
        window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
        val width = visibleFrame.width()
        val height = visibleFrame.height()
        // A zero-size visible frame, e.g. before the window is laid out, falls back to the display
        // metrics.
        if (width > 0 && height > 0) return width to height

        val metrics = window.decorView.resources.displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }

    /**
     * Handle a Renlera deep link and forward commands to the JS SDK if present.
     */
    @Keep
    @Synchronized
    fun handleDeepLink(url: Uri?) {
        if (url == null) return

        try {
            val action = DeepLinkParser.parse(
                url.scheme,
                url.host,
                url.lastPathSegment,
                url.encodedQuery,
            ) ?: return
            // A deep link can start the SDK when no channel is set yet. If no context is known
            // either, initSdk logs and returns.
            if (channelId == null) {
                initSdk(context, action.channelId)
            }
            // Commands from a deep link go through the normal queue when the SDK is not ready.
            action.command?.let { sendCommand(it) }
        } catch (e: Exception) {
            RemoteLogger.error(
                scope = "Command",
                message = "error while calling handleDeepLink",
                throwable = e,
            )
        }
    }

    /**
     * Handle a Renlera deep link and forward commands to the JS SDK if present.
     */
    @Keep
    @Synchronized
    fun handleDeepLink(url: String?) {
        if (url == null) return

        try {
            // Parse failures are caught here, so a malformed string never reaches the caller.
            handleDeepLink(Uri.parse(url))
        } catch (e: Exception) {
            RemoteLogger.error(
                scope = "Command",
                message = "error while calling handleDeepLink(String)",
                throwable = e,
            )
        }
    }

    /**
     * Handle a Renlera deep link and forward commands to the JS SDK if present.
     */
    @Keep
    @Synchronized
    fun handleDeepLink(intent: Intent?) {
        intent?.data?.let { handleDeepLink(it) }
    }

    /**
     * Build the hook map passed to JS:
     * - "version" passes through.
     * - Hook values are Kotlin lambdas that forward the call to [callback] and return [PendingHookPayload].
     */
    @Keep
    @Synchronized
    fun makeHooks(hookIds: Map<String, String>, callback: RenleraHookCallback): HashMap<String, Any> {
        val hostHooks = HashMap<String, Any>()
        for (h in hookIds) {
            if (h.key == "version") {
                hostHooks[h.key] = h.value
                continue
            }
            val hookId = h.value
            // The hook returns the PendingHookPayload marker immediately. Its result is sent
            // separately through onHookResult, keyed by hook id.
            hostHooks[h.key] = { payload: Any? ->
                callback.invoke(
                    hookId,
                    extractNativeHookId(payload).orEmpty(),
                    stringifyHookPayload(payload),
                )
                PendingHookPayload
            }
        }
        return hostHooks
    }

    /** True when [result] is the pending marker returned by hooks built in [makeHooks]. */
    internal fun isPendingHookResult(result: Any?): Boolean = result === PendingHookPayload

    // Plugin bridge init (Flutter/native): minimal context/channel, defer WebView creation.
    /**
     * Flutter/native plugin entry used to register channel and defer init until context is ready.
     * Keeps the WebView lazy until `initSdkWithContextOnly` or `initSdk` are invoked.
     */
    @Keep
    @Synchronized
    fun pluginInit(
        channelId: String,
        visitorId: String?,
        visitorProperties: HashMap<String, Any>?,
        initOptions: HashMap<String, Any>?,
        hooks: HashMap<String, Any>?,
        language: String? = null
    ) {
        this.channelId = channelId
        this.identity = visitorId
        this.visitorProperties = visitorProperties
        // The options are rebuilt from defaults on each call. Only Boolean values are applied, and
        // any other type leaves that default in place.
        this.initOptions = InitOptions().apply {
            if (initOptions is HashMap<*, *>) {
                if (initOptions["isDebugMode"] is Boolean) {
                    this.isDebugMode = initOptions["isDebugMode"] as Boolean
                }
                if (initOptions["disableMirror"] is Boolean) {
                    this.disableMirror = initOptions["disableMirror"] as Boolean
                }
                if (initOptions["replayTelemetry"] is Boolean) {
                    this.replayTelemetry = initOptions["replayTelemetry"] as Boolean
                }
                if (initOptions["webViewHardwareLayer"] is Boolean) {
                    this.webViewHardwareLayer = initOptions["webViewHardwareLayer"] as Boolean
                }
            }
        }
        // Without a context, only the configuration is stored. Initialization then happens in
        // initSdkWithContextOnly.
        context?.let {
            initSdk(it, channelId, visitorId, visitorProperties, this.initOptions, hooks, language)
        }
    }

    // Plugin bridge init (Flutter/native): store context only and register callbacks; defer WebView creation.
    /**
     * Store minimal context and register lifecycle callbacks; create the WebView asynchronously later.
     * Useful for Flutter where context is available early but SDK init payload may follow.
     */
    @Keep
    @Synchronized
    fun initSdkWithContextOnly(context: Context) {
        this.context = context.applicationContext
        ensureActivityLifecycleCallbacksRegistered(this.context!!)
        postToMainThread {
            synchronized(this) {
                // initSdk may already have built a WebView before this posted block runs. Checking
                // under the lock prevents building a second one.
                if (webView != null) return@synchronized
                runCatching {
                    initWebview(this.context!!)
                    // A channel set earlier by pluginInit without a context is initialized here,
                    // using the values stored by that call.
                    if (channelId != null) {
                        initSdk(
                            this.context!!,
                            channelId!!,
                            visitorId = identity,
                            visitorProperties = visitorProperties,
                            initOptions = initOptions,
                        )
                    }
                }.onFailure { throwable ->
                    RemoteLogger.error(
                        scope = "Command",
                        message = "deferred init failed",
                        throwable = throwable,
                    )
                }
            }
        }
    }

    /**
     * Record secondary SDK information that will be forwarded as client metadata.
     */
    @Keep
    @Synchronized
    fun setSecondarySDK(name: String, version: String) {
        secondarySDK = Pair(name, version)
    }

    // Core initialization path shared by plugin and native entry points.
    /**
     * Build or rebuild the hidden WebView and perform the JS SDK init handshake.
     * - Stores the Android Application context
     * - Applies options, configures debug/hardware channels, and registers `onSdkLoaded`
     * - Sends client config and replays any queued commands after `SdkLoaded`.
     */
    @Keep
    @Synchronized
    fun initSdk(context: Context?, channelId: String, visitorId: String? = null, visitorProperties: HashMap<String, Any>? = null, initOptions: InitOptions = InitOptions(), hooks: HashMap<String, Any>? = null, language: String? = null) {
        // Initialization re-posts itself to the main thread, because the WebView is created and
        // attached to views there.
        if (!isMainThread()) {
            postToMainThread { initSdk(context, channelId, visitorId, visitorProperties, initOptions, hooks, language) }
            return
        }
        try {
            this.channelId = channelId
            this.identity = visitorId
            this.visitorProperties = visitorProperties
            this.initOptions = initOptions

            // Prefer application context to avoid leaking Activity instances
            if (context != null) {
                this.context = context.applicationContext
            }
            val currentContext = this.context
            // An existing WebView is reused. Only its options and SdkLoaded handler are replaced.
            if (webView == null && currentContext != null) {
                initWebview(currentContext)
            } else if (currentContext == null) {
                RemoteLogger.error(
                    scope = "Command",
                    message = "can't init sdk, context is nil",
                )
                // With no context at all, there is nothing to build the WebView from. This return
                // also skips the overlay attach below.
                return
            }
            webView?.setHardwareLayer(initOptions.webViewHardwareLayer)
            // Readiness is captured before the SdkLoaded handler is replaced. Replay is started
            // immediately only for a WebView that was already ready.
            val hasRecordingToStart = webView?.ready == true

            // Defer sending "init" until the JS reports SdkLoaded to avoid message loss.
            webView?.setOnSdkLoaded {
                // The flush holds the same lock as sendCommand, so no new command can be queued or
                // sent in the middle of the replay.
                synchronized(this) {
                    webView?.setReplayTelemetry(initOptions.replayTelemetry)
                    if (initOptions.isDebugMode) {
                        RemoteLogger.error(
                            scope = "Command",
                            message = "‼️ debug mode enabled, don't forget to disable it in production",
                        )
                        webView?.setDebugMode(true)
                    }
                    val options = hashMapOf<String?, Any?>()
                    // An identity is sent when there is an id or at least one property. An empty
                    // property map alone does not count.
                    if (visitorId != null || !visitorProperties.isNullOrEmpty()) {
                        options["identity"] = hashMapOf("id" to visitorId, "properties" to visitorProperties)
                    }
                    if (language != null) {
                        options["language"] = language
                    }
                    if (hooks != null) {
                        options["hooks"] = constructHooks(hooks)
                    }
                    // When no identity, language or hooks were given, "init" is sent with just the
                    // channel id and no options element.
                    if (options.isEmpty()) {
                        webView?.send(arrayListOf("init", channelId), null)
                    } else {
                        webView?.send(arrayListOf("init", channelId, options), null)
                    }
                    sendClientConfig(channelId)
                    // initialized is set before the flush. From here on, sendCommand sends
                    // directly instead of queueing.
                    initialized = true

                    // Flush queued commands once bridge is ready
                    for (cmd in commandsQueue) {
                        webView?.send(cmd.first, cmd.second)
                    }
                    commandsQueue.clear()
                }
            }
            if (hasRecordingToStart) {
                webView?.startReplay()
            }
        } catch (e: Exception) {
            RemoteLogger.error(
                scope = "Command",
                message = "error while calling initSdk",
                throwable = e,
            )
        }

        // Attach / move the hidden WebView to the current activity root view when possible
        try {
            // The overlay attach runs in its own try, so a failure during init does not prevent
            // it, and vice versa.
            resumedActivityRef?.get()?.let { updateOverlay(it) }
        } catch (e: Exception) {
            RemoteLogger.error("Overlay", "error while attaching overlay to current activity", e)
        }
    }

    /**
     * Stop the SDK: send a "close" command, stop the mirror session and tear down the bridge.
     * Safe to call multiple times; subsequent calls are no-ops if already closed.
     */
    @Keep
    @Synchronized
    fun closeSdk() {
        if (!isMainThread()) {
            postToMainThread { closeSdk() }
            return
        }
        // Closing an SDK that is not initialized is a no-op. This makes repeated calls harmless.
        if (!initialized) return

        // "close" must be sent while initialized is still true. Otherwise sendCommand would queue
        // it and replay it on the next init.
        sendCommand(arrayListOf("close"))
        initialized = false

        webView?.let { wv ->
            wv.mirror?.let { mirror ->
                mirror.session.close()
                mirror.lifecycleHook?.stop()
                mirror.lifecycleHook = null
            }
            // The bridge is torn down, but the webView reference is kept.
            wv.destroyBridge(null)
        }
    }

    /**
     * Fetch the active identity from the JS SDK and return it to the provided callback as a map.
     */
    @Keep
    @Synchronized
    fun getIdentity(callback: (HashMap<String, Any?>?, Exception?) -> Unit) {
        sendCommand(arrayListOf("identity.get")) { value, error ->
            if (error != null) {
                callback(null, error)
                return@sendCommand
            }

            // Only an object response is accepted. It is converted recursively to a map.
            if (value is JSONObject) {
                val map = jsonObjectToHashMap(value)
                callback(map, null)
            } else {
                callback(null, Exception("Unexpected result type"))
            }
        }
    }

    /**
     * Create or update the visitor identity (and optional visitor properties) in the Renlera JS SDK.
     */
    @Keep
    @Synchronized
    fun setIdentity(
        uniqueVisitorId: String,
        properties: HashMap<String, Any?>? = null
    ) {
        // Null properties are sent as an empty map, so the command always has three elements.
        val visitorProperties = properties ?: emptyMap<String, Any?>()
        sendCommand(arrayListOf("identity", uniqueVisitorId, visitorProperties))
    }

    /**
     * Reset the visitor identity to the SDK default/anonymous state.
     */
    @Keep
    @Synchronized
    fun resetIdentity() {
        sendCommand(arrayListOf("identity.reset"))
    }

    /**
     * Merge/update visitor properties on the server via the JS SDK.
     */
    @Keep
    @Synchronized
    fun setVisitorProperties(visitorProperties: HashMap<String, Any>) {
        sendCommand(arrayListOf("identity.properties", visitorProperties))
    }

    /**
     * Assign the current visitor to a server-side group.
     * [type] may be null.
     */
    @Keep
    @Synchronized
    fun assignGroup(
        type: String? = null,
        name: String,
        properties: HashMap<String, Any?>? = null
    ) {
        val visitorProperties = properties ?: emptyMap<String, Any?>()
        // A null type is kept as a positional element rather than dropped.
        sendCommand(arrayListOf<Any?>("identity.group.assign", type, name, visitorProperties))
    }

    /**
     * Remove the current visitor from a server-side group.
     * [type] may be null.
     */
    @Keep
    @Synchronized
    fun unassignGroup(
        type: String? = null,
        name: String,
        properties: HashMap<String, Any?>? = null
    ) {
        val visitorProperties = properties ?: emptyMap<String, Any?>()
        sendCommand(arrayListOf<Any?>("identity.group.unassign", type, name, visitorProperties))
    }

    /**
     * Track a custom event with optional properties.
     *
     * @param name Event key defined in your Renlera setup
     * @param trackingEventProperties Optional dictionary of event metadata
     */
    @Keep
    @Synchronized
    fun trackEvent(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
        val props = trackingEventProperties ?: emptyMap<String, Any?>()
        sendCommand(arrayListOf<Any?>("event.track", name, props))
    }

    /**
     * Track a screen view with optional properties.
     *
     * @param name Screen name/key
     * @param trackingEventProperties Optional dictionary of event metadata
     */
    @Keep
    @Synchronized
    fun trackScreen(name: String, trackingEventProperties: HashMap<String, Any?>? = null) {
        val props = trackingEventProperties ?: emptyMap<String, Any?>()
        sendCommand(arrayListOf<Any?>("event.screen", name, props))
    }

    /**
     * Request the server to display a survey by ID.
     *
     * @param surveyId The server survey ID to open
     * @param allowMultipleResponses Allow repeated submissions (default: true)
     * @param hiddenFields Optional hidden fields passed to the survey
     * @param ignoreSurveyStatus Ignore server-side survey status (default: true)
     * @param hooks Host hook map used to intercept or enrich runtime behavior
     * @param language Optional language tag forwarded to the JS SDK
     * @param distributionId Optional distribution identifier for distribution-scoped flows
     */
    @Keep
    @Synchronized
    fun startSurvey(
        surveyId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any?>? = null,
        ignoreSurveyStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null,
        language: String? = null,
        distributionId: String? = null
    ) {
        val options = hashMapOf<String?, Any?>()
        options["allow_multiple_responses"] = allowMultipleResponses
        // hidden_fields is always present in the options, possibly as null.
        options["hidden_fields"] = hiddenFields
        options["ignore_survey_status"] = ignoreSurveyStatus
        if (language != null) {
            options["language"] = language
        }
        if (hooks != null) {
            options["hooks"] = constructHooks(hooks)
        }
        if (distributionId != null) {
            options["distribution_id"] = distributionId
        }
        sendCommand(arrayListOf<Any?>("survey.start", surveyId, options))
    }

    /**
     * Programmatically start a message by id.
     *
     * @param messageId The message ID to start
     * @param allowMultipleResponses Allow multiple responses for the message
     * @param hiddenFields Optional dictionary of hidden fields to pre-fill
     * @param ignoreMessageStatus Force display even if the message already completed
     * @param hooks Optional host hook map for dynamic fields/appearance
     * @param language Optional language identifier (e.g. "en", "fr")
     * @param distributionId Optional distribution id for distribution events
     */
    @Keep
    @Synchronized
    fun startMessage(
        messageId: String,
        allowMultipleResponses: Boolean = true,
        hiddenFields: HashMap<String, Any>? = null,
        ignoreMessageStatus: Boolean = true,
        hooks: HashMap<String, Any>? = null,
        language: String? = null,
        distributionId: String? = null
    ) {
        val options = hashMapOf<String, Any?>()
        options["allow_multiple_responses"] = allowMultipleResponses
        options["hidden_fields"] = hiddenFields
        options["ignore_message_status"] = ignoreMessageStatus
        if (language != null) {
            options["language"] = language
        }
        if (hooks != null) {
            options["hooks"] = constructHooks(hooks)
        }
        if (distributionId != null) {
            options["distribution_id"] = distributionId
        }
        sendCommand(arrayListOf("message.start", messageId, options))
    }



    /**
     * Start a survey from a push notification payload.
     *
     * @param surveyId The survey ID extracted from the notification payload
     */
    @Deprecated(
        message = "Use startSurvey method",
        level = DeprecationLevel.WARNING
    )
    @Keep
    @Synchronized
    fun startSurveyFromNotification(surveyId: String?) {
        // A null survey id is ignored.
        if (surveyId == null) return
        startSurvey(surveyId)
    }

    /**
     * Close a currently displayed survey (optionally targeted by ID).
     *
     * @param surveyId The survey ID to close. Pass null to close the current survey.
     */
    @Keep
    @Synchronized
    fun closeSurvey(surveyId: String? = null) {
        // A null id is sent as an explicit null element, which closes the current survey.
        sendCommand(arrayListOf("survey.close", surveyId))
    }

    /**
     * Close a currently displayed message (optionally targeted by ID).
     *
     * @param messageId The message ID to close. Pass null to close the current message.
     */
    @Keep
    @Synchronized
    fun closeMessage(messageId: String? = null) {
        sendCommand(arrayListOf("message.close", messageId))
    }

    /**
     * Start session recording in the JS SDK.
     */
    @Keep
    @Synchronized
    fun sessionReplayStart() {
        sendCommand(arrayListOf("session-replay.start"))
    }

    /**
     * Stop session recording in the JS SDK.
     */
    @Keep
    @Synchronized
    fun sessionReplayStop() {
        sendCommand(arrayListOf("session-replay.stop"))
    }

    /**
     * Return the result of a hook execution back to JS, matched by [hookId].
     */
    @Keep
    @Synchronized
    fun onHookResult(hookId: String, result: Any?) {
        webView?.sendHookResult(hookId, result)
    }

    /**
     * Trigger a debug run inside the JS SDK and optionally return the debug payload.
     */
    @Keep
    @Synchronized
    fun debug(callback: ((String?, Exception?) -> Unit)? = null) {
        if (callback == null) {
            sendCommand(arrayListOf("debug"))
            return
        }

        sendCommand(arrayListOf("debug")) { response, error ->
            if (error != null) {
                // On error, the callback receives "" rather than null as the payload.
                callback("", error)
                return@sendCommand
            }

            // Any non-String response is reported as an error.
            val stringValue = response as? String
            if (stringValue != null) {
                callback(stringValue, null)
            } else {
                callback("", Exception("Unexpected result type"))
            }
        }
    }

    /**
     * Trigger targeting debug in the JS SDK and optionally return the debug payload.
     */
    @Keep
    @Synchronized
    fun debugTargeting(callback: ((String?, Exception?) -> Unit)? = null) {
        if (callback == null) {
            sendCommand(arrayListOf("targeting.debug"))
            return
        }

        sendCommand(arrayListOf("targeting.debug")) { response, error ->
            if (error != null) {
                callback("", error)
                return@sendCommand
            }

            val stringValue = response as? String
            if (stringValue != null) {
                callback(stringValue, null)
            } else {
                callback("", Exception("Unexpected result type"))
            }
        }
    }

    // ActivityLifecycleCallbacks implementations
    override fun onActivityStarted(activity: Activity) { activitySet.add(activity) }

    /**
     * Detach the overlay when the tracked Activity is destroyed to avoid window leaks.
     */
    override fun onActivityDestroyed(activity: Activity) {
        try {
            // Detach errors are logged so Activity destruction is never interrupted.
            unregisterOverlay(activity)
        } catch (e: Exception) {
            RemoteLogger.error("Overlay", "error while detaching overlay on destroy", e)
        }
    }

    /**
     * Attach the overlay on Activity resume, skipping Activities whose class
     * matches [overlayForeignActivityPrefixes].
     */
    override fun onActivityResumed(activity: Activity) {
        // A vendor Activity never becomes the resumed reference, so the overlay stays on the last
        // eligible Activity.
        if (!isOverlayEligible(activity)) return
        resumedActivityRef = WeakReference(activity)
        try {
            registerOverlay(activity)
        } catch (e: Exception) {
            RemoteLogger.error("Overlay", "error while attaching overlay on resume", e)
        }
    }

    /**
     * Clear the resumed pointer if it was this Activity.
     */
    override fun onActivityPaused(activity: Activity) {
        // The reference is compared by identity, so a late pause of an older Activity cannot clear
        // a newer resumed one.
        if (resumedActivityRef?.get() === activity) resumedActivityRef = null
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { activitySet.add(activity) }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Attach the hidden WebView overlay into a specific host-provided [Window].
     * Enables Layers within apps with multiple top-level windows (e.g. BottomSheets).
     */
    @Keep
    @Synchronized
    fun attachToWindow(window: Window?) {
        if (window == null) return
        if (!isMainThread()) {
            // The Window is captured and attached on the main thread.
            postToMainThread { attachToWindow(window) }
            return
        }

        // Before a WebView exists, this call does nothing, and the window is not remembered for
        // later.
        val wv = webView ?: return

        try {
            val rootView = resolveOverlayParent(window)
            if (rootView == null) {
                RemoteLogger.error("Overlay", "Unable to find root view for provided window")
                return
            }

            syncOverlayInWindow(window, rootView, wv, "webview moved to provided window")
        } catch (e: Exception) {
            RemoteLogger.error(
                "Overlay",
                "error while attaching overlay to provided window",
                e,
            )
        }
    }

}
