/*
 * Robolectric tests of the SDK's bridge to its frame page. Each test starts a fresh SDK through
 * startHost or resetRenlera, calls the public Renlera API, lets the main looper run with idle, and
 * then reads what the page received through page() and FramePageShadow. Commands sent before the
 * page is ready wait in a queue and go out after init, so several tests check the order and count
 * of page().commands(). Other tests cover callback answers, restarting after close or renderer
 * death, load retries, link handling, and where the overlay WebView sits among the host's windows.
 */
package app.renlera.sdk

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.AdActivity
import framepage.FramePageShadow
import framepage.PageRequest
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BridgeTest {
    /**
     * The first element of each command the page got is its name, so this gives the command
     * sequence with the arguments dropped.
     */
    private fun names() = page().commands().map { it[0] }

    @Test
    fun startSendsInitThenClientMetadataThenTheQueuedCommandsInOrder() {
        // The before block runs on a fresh SDK before initSdk, so the secondary SDK and the event
        // are both set while nothing is started and must wait in the queue.
        startHost(hooks = hashMapOf("version" to 2, "onShow" to { _: Any? -> null })) {
            Renlera.setSecondarySDK("flutter", "3.1")
            Renlera.trackEvent("early")
        }
        val init = page().commands().first()
        assertEquals("init", init[0])
        // The hook value 2 is an Int, but the page reads it back as the string "2".
        assertEquals("2", (init[2] as JSONObject).getJSONObject("hooks").getString("version"))
        assertEquals("CH", page().channel)
        assertEquals("u1", page().visitorId)
        assertEquals(mapOf("plan" to "pro"), page().properties)
        assertEquals("fr", page().language)
        val types = page().received.map { it.getString("type") }
        // The client metadata message must reach the page after the first command message, which
        // is init.
        assertTrue(types.indexOf("client") > types.indexOf("command"))
        assertEquals("android", page().client!!.getString("platform"))
        assertEquals("flutter", page().client!!.getString("secondary_sdk_name"))
        assertEquals("3.1", page().client!!.getString("secondary_sdk_version"))
        assertEquals(listOf("init", "event.track"), names())
        // An event with no properties still goes out with an empty JSONObject as its third
        // element.
        assertEquals(listOf("event.track", "early", JSONObject()).toString(), page().commands()[1].toString())
    }

    @Test
    fun queueKeepsTheFirstHundredCommands() {
        // All 105 events are sent before the start, so they all wait in the queue; the page gets
        // e0 to e99, and e100 to e104 are dropped.
        startHost { repeat(105) { Renlera.trackEvent("e$it") } }
        assertEquals((0 until 100).map { "e$it" }, page().events)
    }

    /**
     * Sending 101 events, one more than the queue keeps, makes the logger post a report over
     * https.
     */
    @Test
    fun theDroppedCommandsReportReachesTheLogHostAsJson() {
        // The log host can't be reached here: https posts are taken in place of the network.
        val posted = LinkedBlockingQueue<ByteArray>()
        // The JVM lets this factory be set only once, so only this test may install one. It
        // answers every https URL and leaves the other protocols to the default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) = object : HttpURLConnection(url) {
                    val body = ByteArrayOutputStream()
                    override fun getOutputStream() = body
                    // The logger asks for the answer once the body is written.
                    override fun getResponseCode() = 200.also { posted.add(body.toByteArray()) }
                    override fun connect() {}
                    override fun disconnect() {}
                    override fun usingProxy() = false
                }
            }
        }
        startHost { repeat(101) { Renlera.trackEvent("e$it") } }
        // Each poll waits up to 5 seconds, and the sequence ends on the first null. The logger may
        // post other bodies too, so this takes the first one that carries the message.
        val report = generateSequence { posted.poll(5, TimeUnit.SECONDS) }
            .map { String(it, Charsets.UTF_8) }
            .first { it.contains("not yet initialized") }
        assertEquals(
            "Renlera SDK not yet initialized \u2014 please init before sending more commands.",
            JSONObject(report).getString("message"),
        )
    }

    @Test
    fun identityIsSetMergedReadAndReset() {
        startHost()
        // setVisitorProperties merges into the properties given by setIdentity and keeps them, so
        // the read gives both age and city.
        Renlera.setIdentity("u2", hashMapOf("age" to 30))
        Renlera.setVisitorProperties(hashMapOf("city" to "Oslo"))
        var identity: HashMap<String, Any?>? = null
        Renlera.getIdentity { value, _ -> identity = value }
        idle()
        // getIdentity answers through the page, so the value is only there after idle.
        assertEquals(hashMapOf("id" to "u2", "properties" to hashMapOf("age" to 30, "city" to "Oslo")), identity)
        Renlera.resetIdentity()
        Renlera.getIdentity { value, _ -> identity = value }
        idle()
        // After a reset the id is null and the properties are an empty map, not null.
        assertEquals(hashMapOf("id" to null, "properties" to HashMap<String, Any?>()), identity)
    }

    @Test
    fun groupsEventsAndScreensReachThePage() {
        startHost()
        Renlera.assignGroup(null, "beta")
        Renlera.assignGroup("company", "acme", hashMapOf("size" to 10))
        Renlera.unassignGroup(name = "beta")
        Renlera.trackEvent("buy", hashMapOf("price" to 5))
        Renlera.trackScreen("cart")
        idle()
        // commands()[0] is init, so [1] is the first assignGroup; its null group type goes to the
        // page as JSONObject.NULL.
        assertEquals(JSONObject.NULL, page().commands()[1][1])
        // Unassigning by name removes "beta", which leaves only the company group.
        assertEquals(listOf(listOf("company", "acme")), page().groups)
        assertEquals(listOf("buy"), page().events)
        assertEquals(listOf("cart"), page().screens)
    }

    @Test
    fun surveysAndMessagesShowAndHideTheOverlay() {
        startHost()
        val webView = Renlera.webView()!!
        Renlera.startSurvey("s1", distributionId = "d1")
        idle()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("s1", page().survey)
        // Closing with an id other than the one shown keeps the overlay visible; only a close that
        // matches, or one with no id, hides it.
        Renlera.closeSurvey("other")
        idle()
        assertEquals(View.VISIBLE, webView.visibility)
        Renlera.closeSurvey()
        idle()
        assertEquals(View.INVISIBLE, webView.visibility)
        // The null survey id sends nothing: the list below has survey.start only for s1 and s2.
        @Suppress("DEPRECATION")
        Renlera.startSurveyFromNotification(null)
        @Suppress("DEPRECATION")
        Renlera.startSurveyFromNotification("s2")
        idle()
        assertEquals("s2", page().survey)
        Renlera.closeSurvey("s2")
        Renlera.startMessage("m1")
        idle()
        assertEquals(View.VISIBLE, webView.visibility)
        Renlera.closeMessage()
        idle()
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(listOf("init", "survey.start", "survey.close", "survey.close", "survey.start", "survey.close", "message.start", "message.close"), names())
        // The survey.start options carry hidden_fields as JSON null when none are given, and the
        // distribution id under distribution_id.
        val options = page().commands()[1][2] as JSONObject
        assertEquals(JSONObject.NULL, options.get("hidden_fields"))
        assertEquals("d1", options.getString("distribution_id"))
    }

    @Test
    fun hooksAreCalledByThePageAndAnswered() {
        // The page calls onShow during startup, so its result is there as soon as startHost
        // returns. Call ids count up per call, which makes it call-1 here and the survey's hook
        // call-2.
        startHost(hooks = hashMapOf("onShow" to { p: Any? -> "shown " + (p as JSONObject).getString("hook") }))
        assertEquals(mapOf("call-1" to "shown onShow"), page().hookResults)
        Renlera.startSurvey("s1", hooks = hashMapOf("onAnswer" to { _: Any? -> 42 }))
        idle()
        assertEquals(42, page().hookResults["call-2"])
    }

    @Test
    fun pluginHooksAnswerLaterThroughOnHookResult() {
        startHost()
        val calls = ArrayList<List<String>>()
        // Plugin hooks are given as plugin-side ids. The callback gets the plugin's hook id, the
        // native call id and the JSON payload, and the page waits until onHookResult sends back a
        // result under that call id.
        val hooks = Renlera.makeHooks(mapOf("version" to "1", "onShow" to "js-1")) { hookId, nativeHookId, payload ->
            calls.add(listOf(hookId, nativeHookId, payload))
        }
        Renlera.startSurvey("s1", hooks = hooks)
        idle()
        assertEquals("js-1", calls.single()[0])
        assertEquals("call-1", calls.single()[1])
        assertEquals("onShow", JSONObject(calls.single()[2]).getString("hook"))
        assertTrue(page().hookResults.isEmpty())
        Renlera.onHookResult("call-1", "later")
        assertEquals(mapOf("call-1" to "later"), page().hookResults)
    }

    @Test
    fun debugReturnsThePagesTextAndDebugModeSendsTheConfig() {
        startHost(InitOptions(isDebugMode = true, replayTelemetry = true))
        // Both InitOptions flags reach the page inside its config.
        assertTrue(page().config.getBoolean("debug"))
        assertTrue(page().config.getBoolean("replayTelemetry"))
        Renlera.trackEvent("a")
        Renlera.assignGroup("team", "core")
        var text: String? = null
        var targeting: String? = null
        Renlera.debug { value, _ -> text = value }
        Renlera.debugTargeting { value, _ -> targeting = value }
        // A debug call with no callback still sends a debug command, as the name list below shows.
        Renlera.debug()
        idle()
        assertEquals("frame page: channel CH, visitor u1, 1 events, 0 screens, survey null, message null", text)
        assertEquals("targeting: visitor u1, properties {plan=pro}, groups [[team, core]], events [a], screens []", targeting)
        assertEquals(listOf("init", "event.track", "identity.group.assign", "debug", "targeting.debug", "debug"), names())
    }

    @Test
    fun callbacksGetTheErrorPaths() {
        startHost()
        // holdAnswers makes the page keep the request ids without answering, so the test can
        // answer each one by hand.
        page().holdAnswers = true
        val results = ArrayList<Pair<Any?, String?>>()
        Renlera.debug { value, error -> results.add(value to error?.message) }
        Renlera.debugTargeting { value, error -> results.add(value to error?.message) }
        Renlera.getIdentity { value, error -> results.add(value to error?.message) }
        Renlera.debug { value, error -> results.add(value to error?.message) }
        idle()
        // The first three held ids belong to debug, debugTargeting and getIdentity, in call order.
        // The second debug stays held.
        val (debugId, targetingId, identityId) = page().held
        page().answer(debugId, JSONObject())
        page().fail(targetingId, "boom")
        page().answer(identityId, "text")
        idle()
        Renlera.closeSdk()
        // A JSONObject given to a debug callback and a string given to getIdentity are both the
        // wrong type. The error value is "" for the string callbacks and null for identity, and
        // the still-held debug fails with "Renlera bridge closed" when the SDK closes.
        assertEquals(
            listOf("" to "Unexpected result type", "" to "boom", null to "Unexpected result type", "" to "Renlera bridge closed"),
            results,
        )
    }

    @Test
    fun pluginInitWaitsForAContextThenStartsWithTheStoredValues() {
        resetRenlera()
        // With no context yet, pluginInit only stores its values and makes no WebView.
        Renlera.pluginInit("CH", "u1", hashMapOf("plan" to "pro"), hashMapOf("isDebugMode" to true, "disableMirror" to "yes"), null)
        assertNull(Renlera.webView())
        Renlera.initSdkWithContextOnly(RuntimeEnvironment.getApplication())
        idle()
        assertEquals("CH", page().channel)
        assertEquals("u1", page().visitorId)
        assertTrue(page().config.getBoolean("debug"))
        // The mirror is still made when disableMirror is the string "yes" rather than a Boolean.
        assertTrue(Renlera.webView()!!.mirror != null)
    }

    @Test
    fun closeThenStartAgainUsesTheSameWebViewAndAFreshPage() {
        val activity = startHost()
        val webView = Renlera.webView()!!
        Renlera.closeSdk()
        // A second close sends nothing: the page sees one close.
        Renlera.closeSdk()
        assertEquals(listOf("init", "close"), names())
        assertFalse(webView.ready)
        idle()
        // An event sent while closed waits in the queue and reaches the fresh page after the next
        // initSdk.
        Renlera.trackEvent("while-closed")
        Renlera.initSdk(activity, "CH2", "u9")
        idle()
        // The restart reuses the same WebView but loads a fresh page with the new channel and
        // visitor.
        assertSame(webView, Renlera.webView())
        assertEquals("CH2", page().channel)
        assertEquals("u9", page().visitorId)
        assertEquals(listOf("while-closed"), page().events)
    }

    @Test
    fun rendererDeathRecoversWithANewWebView() {
        val activity = startHost()
        val old = Renlera.webView()!!
        rendererGone(old)
        idle()
        val recovered = Renlera.webView()!!
        assertNotSame(old, recovered)
        assertNull(old.parent)
        // The new WebView goes onto the host's decor view and is started again with the stored
        // channel and visitor.
        assertSame(activity.window.decorView, recovered.parent)
        assertEquals("CH", page().channel)
        assertEquals("u1", page().visitorId)
        // A view the host adds while the new frame shows a survey goes under it.
        Renlera.startSurvey("s1")
        idle()
        val decor = activity.window.decorView as android.widget.FrameLayout
        decor.addView(View(activity))
        idle()
        // The overlay must stay the last child, above the view the host just added, while a survey
        // shows.
        assertSame(recovered, decor.getChildAt(decor.childCount - 1))
    }

    @Test
    fun frameLoadErrorsReloadAtMostThreeTimes() {
        startHost()
        val webView = Renlera.webView()!!
        val shadow = FramePageShadow.of(webView)
        shadow.offline = true
        webView.loadFrame(webView.baseUrl)
        // 10 seconds of idle time, in 16 ms frames, leaves room for every retry.
        idle(10_000)
        // Five loads: the one from startHost, the one just called, and three retries; then the
        // retries stop.
        assertEquals(List(5) { webView.baseUrl }, shadow.loads)
        assertEquals(3, webView.retryCount)
        shadow.offline = false
        webView.loadFrame(webView.baseUrl)
        idle()
        // A load that succeeds sets the retry count back to 0.
        assertEquals(0, webView.retryCount)
        assertTrue(webView.ready)
    }

    @Test
    fun manifestFrameUrlPointsThePageElsewhere() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest meta-data key app.renlera.sdk.FRAME_URL replaces the base URL; it is the
        // only URL loaded.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("app.renlera.sdk.FRAME_URL", "http://localhost:8080/frame/") }
        startHost()
        assertEquals(listOf("http://localhost:8080/frame/"), FramePageShadow.of(Renlera.webView()!!).loads)
        assertEquals("CH", page().channel)
    }

    @Test
    fun linksToOtherHostsOpenOutsideAndAreNotLoaded() {
        val activity = startHost()
        val webView = Renlera.webView()!!
        // A URL under the base URL returns false, so the WebView loads it itself.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, PageRequest(webView.baseUrl + "next")))
        // A URL on another host returns true, and the SDK starts an ACTION_VIEW Activity for it
        // instead.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, PageRequest("https://elsewhere.example/offer")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/offer", started.dataString)
        // The outside link was not loaded: there is still only the first load.
        assertEquals(1, FramePageShadow.of(webView).loads.size)
    }

    @Test
    fun overlayFollowsTheHostWindowsAndTheKeyboard() {
        val activity = startHost()
        val webView = Renlera.webView()!!
        val decor = activity.window.decorView as android.widget.FrameLayout
        assertSame(decor, webView.parent)
        assertSame(webView, decor.getChildAt(decor.childCount - 1))
        val ime = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 400))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build()
        webView.dispatchApplyWindowInsets(ime.toWindowInsets()!!)
        // An IME inset of 400 px at the bottom shortens the overlay by 400 px.
        assertEquals(decor.height - 400, webView.layoutParams.height)
        webView.dispatchApplyWindowInsets(WindowInsets.CONSUMED)
        assertEquals(decor.height, webView.layoutParams.height)
        // An inset that would leave under a quarter of the parent is bad data: full height.
        Renlera.applyOverlayFrame(activity.window, decor, webView, decor.height - 10)
        assertEquals(decor.height, webView.layoutParams.height)

        val dialog = Dialog(activity).apply { show() }
        // attachToWindow moves the overlay onto the dialog's decor view, and back again on the
        // next call.
        Renlera.attachToWindow(dialog.window)
        assertSame(dialog.window!!.decorView, webView.parent)
        Renlera.attachToWindow(activity.window)

        // The ad Activity opens, but the overlay stays on the host's decor view.
        Robolectric.buildActivity(AdActivity::class.java).setup()
        assertSame(decor, webView.parent)
        // Destroying the host Activity takes the overlay off its parent.
        hostController.pause().stop().destroy()
        assertNull(webView.parent)
    }
}
