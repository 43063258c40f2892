/*
 * Writes values as JSON through android.util.JsonWriter. writeValue handles null, strings,
 * booleans, numbers, iterables and maps itself. Any other value first goes to its value encoder,
 * and the converted result is written in turn. Without a value encoder, the value is written as an
 * object by its object encoder or by the fallback. finish flushes buffered output to the writer.
 */
package json

import android.util.JsonWriter
import java.io.Writer

// Writes an object's fields through JsonObjectWriter.add.
typealias ObjectEncoder = (Any, JsonObjectWriter) -> Unit

// Value encoders turn a value into one that writeValue already knows.
class EncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, ObjectEncoder>,
    @JvmField val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    @JvmField val fallbackEncoder: ObjectEncoder,
    @JvmField val ignoreNulls: Boolean,
)

class JsonObjectWriter(
    @JvmField val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNulls: Boolean,
) {
    private val json = JsonWriter(writer)

    fun writeValue(value: Any?): JsonObjectWriter {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Iterable<*> -> {
                json.beginArray()
                value.forEach { writeValue(it) }
                json.endArray()
            }
            is Map<*, *> -> {
                json.beginObject()
                value.forEach { (name, field) -> add(name.toString(), field) }
                json.endObject()
            }
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                // Encoders are looked up by exact class, so a subclass finds none. A value encoder
                // that turns a value into a Long ends up writing a number.
                if (valueEncoder != null) return writeValue(valueEncoder(value))
                json.beginObject()
                (objectEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
                json.endObject()
            }
        }
        return this
    }

    fun add(name: String, value: Any?): JsonObjectWriter {
        // With ignoreNulls set, the name and the value are both left out.
        if (value == null && ignoreNulls) return this
        json.name(name)
        return writeValue(value)
    }

    fun finish() = json.flush()
}
