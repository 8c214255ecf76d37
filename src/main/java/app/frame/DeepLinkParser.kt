package app.frame

import java.net.URLDecoder

internal object DeepLinkParser {
    /**
     * Returns null unless the scheme starts with "renlera-" and the host minus that prefix is
     * non-empty. An unknown target still yields an action with no command.
     */
    fun parse(scheme: String?, host: String?, target: String?, query: String?): ChannelAction? {
        if (scheme == null || !scheme.startsWith("renlera-")) {
            return null
        }
        val channelId = host?.replace("renlera-", "") ?: return null
        if (channelId.isEmpty()) {
            return null
        }
        val params =
          if (!query.isNullOrEmpty()) {
              // Duplicate keys keep the last value; "a=1&b" gives {a="1", b=""}.
              query.split("&").associate { pair ->
                  val parts = pair.split("=", limit = 2)
                  decode(parts[0]) to if (parts.size == 2) decode(parts[1]) else ""
              }
          } else {
              emptyMap()
          }
        val command =
          when (target) {
              "editor" -> params["token"]?.let { arrayListOf("editor.start", it) }
              "inspector" -> arrayListOf("inspector.open")
              else -> null
          }
        return ChannelAction(channelId, command)
    }

    fun decode(value: String): String {
        // A literal '+' is kept as '+' instead of being decoded to a space.
        return try {
            URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
        } catch (exception: Exception) {
            value
        }
    }
}
