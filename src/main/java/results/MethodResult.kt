package results

import channels.ChannelResult

// Implemented by the caller of a channel, which gets exactly one of these per call.
interface MethodResult : ChannelResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
