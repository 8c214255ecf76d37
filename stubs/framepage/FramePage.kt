/*
 * Stand-in for the frame page's logic (see FramePageShadow): it keeps what a host sent (identity,
 * groups, events, screens, surveys and messages), answers the commands that wait for an answer
 * from that state, calls the hooks that a command hands it, and decodes mirror frames.
 */
package framepage

import org.json.JSONArray
import org.json.JSONObject

class FramePage(private val toNative: (JSONObject) -> Unit) {
    /** Every message that native code sent, across page loads. */
    val received = ArrayList<JSONObject>()
    /** Decoded mirror frames, across page loads. */
    val frames = ArrayList<DecodedFrame>()

    var channel: String? = null
    var language: String? = null
    var visitorId: String? = null
    val properties = LinkedHashMap<String, Any?>()
    /** Groups as [type, name]; type may be null. */
    val groups = ArrayList<List<String?>>()
    val events = ArrayList<String>()
    val screens = ArrayList<String>()
    var survey: String? = null
    var message: String? = null
    /** The `client.internal` metadata. */
    var client: JSONObject? = null
    val config = JSONObject()
    var editorToken: String? = null
    var inspecting = false
    var recording = false
    /** Hook call id to the result that native code sent back. */
    val hookResults = LinkedHashMap<String, Any?>()

    /** When set, answers wait in [held] until [answer] or [fail] sends them. */
    var holdAnswers = false
    val held = ArrayList<Int>()
    private var hookCalls = 0

    /** A new page: nothing of the old one's state is kept. */
    fun reset() {
        channel = null; language = null; visitorId = null; properties.clear(); groups.clear()
        events.clear(); screens.clear(); survey = null; message = null; client = null
        editorToken = null; inspecting = false; recording = false; hookResults.clear(); held.clear()
        config.keys().asSequence().toList().forEach { config.remove(it) }
    }

    /** The commands received, as lists, across page loads. */
    fun commands(): List<List<Any?>> = received.filter { it.optString("type") == "command" }
        .map { json -> json.getJSONArray("command").let { a -> (0 until a.length()).map { a.opt(it) } } }

    fun receive(json: JSONObject) {
        received.add(json)
        when (json.getString("type")) {
            "command" -> command(json.getJSONArray("command"), if (json.has("id")) json.getInt("id") else null)
            "client" -> client = json.getJSONArray("command").optJSONObject(2)
            "hookResult" -> hookResults[json.getString("hookId")] = json.opt("result")
            "config" -> json.keys().forEach { if (it != "type") config.put(it, json.get(it)) }
            "frame" -> frames.add(FrameDecoder.decode(json.getString("data"), json.getBoolean("replay")))
        }
    }

    private fun command(cmd: JSONArray, id: Int?) {
        val name = cmd.getString(0)
        val answer: Any? = when (name) {
            "init" -> {
                channel = cmd.getString(1)
                cmd.optJSONObject(2)?.let { options ->
                    options.optJSONObject("identity")?.let { identify(it.opt("id"), it.optJSONObject("properties")) }
                    language = options.optString("language", null)
                    callHooks(name, options.optJSONObject("hooks"))
                }
                null
            }
            "identity" -> identify(cmd.opt(1), cmd.optJSONObject(2))
            "identity.properties" -> merge(cmd.optJSONObject(1))
            "identity.reset" -> identify(null, null)
            "identity.get" -> JSONObject().put("id", visitorId ?: JSONObject.NULL).put("properties", JSONObject(properties))
            "identity.group.assign" -> groups.add(listOf(cmd.opt(1) as? String, cmd.getString(2)))
            "identity.group.unassign" -> groups.remove(listOf(cmd.opt(1) as? String, cmd.getString(2)))
            "event.track" -> events.add(cmd.getString(1))
            "event.screen" -> screens.add(cmd.getString(1))
            "survey.start" -> show(name, cmd) { survey = it }
            "message.start" -> show(name, cmd) { message = it }
            "survey.close" -> hide(survey, cmd.opt(1) as? String) { survey = null }
            "message.close" -> hide(message, cmd.opt(1) as? String) { message = null }
            "debug" -> "frame page: channel $channel, visitor $visitorId, ${events.size} events, " +
                "${screens.size} screens, survey $survey, message $message"
            "targeting.debug" -> "targeting: visitor $visitorId, properties $properties, groups $groups, " +
                "events $events, screens $screens"
            "editor.start" -> { editorToken = cmd.getString(1); inspect(true) }
            "inspector.open" -> inspect(true)
            "session-replay.start" -> replay(true)
            "session-replay.stop" -> replay(false)
            "close" -> hide(survey ?: message, null) { survey = null; message = null }
            else -> {
                if (id != null) fail(id, "unknown command: $name")
                return
            }
        }
        if (id == null) return
        if (holdAnswers) held.add(id) else answer(id, if (answer is String || answer is JSONObject) answer else null)
    }

    private fun identify(id: Any?, props: JSONObject?) {
        visitorId = id as? String
        properties.clear()
        merge(props)
    }

    private fun merge(props: JSONObject?) {
        props?.keys()?.forEach { properties[it] = props.get(it) }
    }

    private fun show(command: String, cmd: JSONArray, set: (String) -> Unit) {
        set(cmd.getString(1))
        post(JSONObject().put("type", "visibility").put("visible", true))
        callHooks(command, cmd.optJSONObject(2)?.optJSONObject("hooks"))
    }

    private fun hide(shown: String?, asked: String?, clear: () -> Unit) {
        if (shown == null || (asked != null && asked != shown)) return
        clear()
        post(JSONObject().put("type", "visibility").put("visible", false))
    }

    private fun inspect(on: Boolean) {
        inspecting = on
        post(JSONObject().put("type", "inspect").put("enabled", on))
    }

    private fun replay(on: Boolean) {
        recording = on
        post(JSONObject().put("type", "replay").put("enabled", on))
    }

    /** Calls each hook once; its call id comes back with the hook's result. */
    private fun callHooks(command: String, hooks: JSONObject?) {
        hooks?.keys()?.forEach { name ->
            if (name == "version") return@forEach
            val payload = JSONObject().put("hook_id", "call-${++hookCalls}").put("hook", name).put("command", command)
            post(JSONObject().put("type", "hook").put("hookId", hooks.getString(name)).put("payload", payload))
        }
    }

    fun answer(id: Int, result: Any?) = post(JSONObject().put("type", "response").put("id", id).put("result", result ?: JSONObject.NULL))

    fun fail(id: Int, error: String) = post(JSONObject().put("type", "response").put("id", id).put("error", error))

    /** Posts [message] to native code, as the page's script does. */
    fun post(message: JSONObject) = toNative(message)
}
