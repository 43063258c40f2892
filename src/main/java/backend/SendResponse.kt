package backend

import java.net.URL

// The answer to an upload: the HTTP status, where a redirect points, and how long to wait before the next.
class SendResponse(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val waitMillis: Long)
