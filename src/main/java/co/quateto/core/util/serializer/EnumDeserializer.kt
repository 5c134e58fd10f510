/*
 * Maps a JSON string to an enum constant by upper-casing it and matching names exactly, so
 * "active" finds ACTIVE. Any unmatched string yields defaultValue instead of failing.
 */
package co.quateto.core.util.serializer

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class EnumDeserializer<T>(private val defaultValue: T, private val enumType: Class<T>) : JsonDeserializer<T> {
  @Suppress("UNCHECKED_CAST")
  private fun <E> findConstant(c: Class<E>, s: String): E? {
    (c.enumConstants as Array<out Enum<*>>).forEach {
      if (it.name == s) {
        return it as E
      }
    }
    return null
  }

  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
    val value = json.asString.uppercase()
    return findConstant(enumType, value) ?: defaultValue
  }
}
