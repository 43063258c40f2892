package channels

// A call from the Dart side: the method's name and its named arguments.
class ChannelCall(@JvmField val method: String, @JvmField val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

interface CallHandler {
    fun onMethodCall(methodCall: ChannelCall, methodResult: ChannelResult)
}

// The reply side of a call; results.MethodResult is how a call is answered.
interface ChannelResult

interface MessageReply {
    fun onKeyEventHandled(message: Any?)
}
