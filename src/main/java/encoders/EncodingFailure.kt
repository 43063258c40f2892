package encoders

// Thrown when a value has no encoder, so a request that cannot be written is refused, not sent half.
class EncodingFailure(message: String) : RuntimeException(message)
