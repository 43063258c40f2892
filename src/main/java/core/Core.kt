package core

// The channel's reply side, handed in by the caller.
interface ChannelReply {
    fun reply(message: Any?)
}

// Replies to a channel message: values follow the outcome in the reply list, and kind picks the
// outcome's type.
class ReplyCallback(
    @JvmField val kind: Int,
    @JvmField val values: MutableList<Any?>,
    @JvmField val channelReply: ChannelReply,
) {
    fun fail(error: Throwable?) {
        channelReply.reply(listOf(error?.javaClass?.simpleName, error?.message))
    }
}

data class OptionsMessage(val apiKey: String, val appId: String)

data class AppInitResponse(val name: String, val options: OptionsMessage)
