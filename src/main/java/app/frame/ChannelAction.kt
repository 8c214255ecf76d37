/*
 * Pairs a channel id with an optional command argument list.
 */
package app.frame

data class ChannelAction(
  val channelId: String,
  val command: ArrayList<String>?,
) {
    override fun toString(): String = "Action(channelId=$channelId, command=$command)"
}
