/*
 * Holds what a batch upload needs: its target, key and body, and the JSON encoder set up for
 * batches.
 */
package backend

import encoders.EncodingFailure
import java.net.URL
import json.EncoderConfig
import protocol.BatchRequest

class SendRequest(@JvmField val url: URL, @JvmField val apiKey: String?, @JvmField val body: BatchRequest)

// Sends batches of log requests; readTimeout is in milliseconds.
class CctBackend(@JvmField val readTimeout: Int) {
    /**
     * Only BatchRequest has an object encoder, which writes its list under logRequest. Any other
     * object throws EncodingFailure, and true drops null fields.
     */
    @JvmField val encoder = Encoder(
        EncoderConfig(
            mapOf(BatchRequest::class.java to { request, writer -> writer.add("logRequest", (request as BatchRequest).logRequest) }),
            emptyMap(),
            { value, _ -> throw EncodingFailure("No encoder for ${value.javaClass.name}") },
            true,
        ),
    )

    class Encoder(@JvmField val config: EncoderConfig)
}
