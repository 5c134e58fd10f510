/*
 * Writes an enum as its lower-cased name, the form EnumDeserializer upper-cases back when reading.
 */
package co.quateto.core.util.serializer

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class EnumSerializer<T : Enum<*>> : JsonSerializer<T> {
  override fun serialize(
    src: T,
    type: Type?,
    context: JsonSerializationContext?
  ): JsonElement {
    return JsonPrimitive(src.name.lowercase())
  }
}
