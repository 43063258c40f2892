package com.google.crypto.tink.shaded.protobuf

import java.net.URL

// The answer to an upload: the HTTP status, where a redirect points, and how long to wait before the next.
@Suppress("ClassName")
class d_2(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val waitMillis: Long)
