package protocol

import java.io.Reader
import org.json.JSONObject

// The upload's body: one JSON-ready map per log request.
class BatchRequest(@JvmField val logRequest: List<Map<String, Any?>>)

class UploadResponse(@JvmField val waitMillis: Long) {
    companion object {
        // getLong also takes the number when the server sends it as a string.
        @JvmStatic
        fun parse(reader: Reader) = UploadResponse(JSONObject(reader.readText()).getLong("nextRequestWaitMillis"))
    }
}
