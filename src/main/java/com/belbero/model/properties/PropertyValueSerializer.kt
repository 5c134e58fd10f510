/*
 * Turns a JSON property value into the matching PropertyValue subclass, chosen by its data_type,
 * for both Gson and kotlinx.serialization. The Gson path, deserialize, reads the shared fields
 * itself and builds the subclass by hand. The kotlinx path, selectDeserializer, only reads
 * data_type and hands the whole object to that subclass's generated serializer. Both paths map the
 * same data types to the same subclasses and read every unmatched type as Text, so the two must be
 * changed together.
 */
package com.belbero.model.properties

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken
import com.belbero.model.attachment.Attach
import java.lang.reflect.Type
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.joda.time.LocalDate
import com.google.gson.JsonElement as GsonJsonElement

object PropertyValueSerializer : JsonContentPolymorphicSerializer<PropertyValue>(PropertyValue::class),
    JsonDeserializer<PropertyValue> {

    override fun deserialize(
        json: GsonJsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): PropertyValue {
        val obj = json.asJsonObject

        // id and name must be present: a missing key yields a null element here, and the
        // conversion throws.
        val id = obj.get("id").asLong
        val name = obj.get("name").asString
        // The enum fields go through whatever adapters the calling Gson instance has registered
        // for these types.
        val entityType = context.deserialize<EntityType>(obj.get("entity_type"), EntityType::class.java)
        val dataType = context.deserialize<DataType>(obj.get("data_type"), DataType::class.java)
        val field = context.deserialize<PropertyType>(obj.get("field"), PropertyType::class.java)

        return when (dataType) {
            // A missing or JSON-null value becomes null, while a non-numeric string makes asLong
            // throw.
            DataType.NUMBER -> PropertyValue.Number(
                id = id,
                name = name,
                dataType = dataType,
                entityType = entityType,
                field = field,
                value = obj.get("value")?.takeUnless { it.isJsonNull }?.asLong
            )
            DataType.STRING -> PropertyValue.Text(
                id = id,
                name = name,
                dataType = dataType,
                entityType = entityType,
                field = field,
                value = obj.get("value")?.takeUnless { it.isJsonNull }?.asString
            )
            DataType.DATE -> PropertyValue.Date(
                id = id,
                name = name,
                dataType = dataType,
                entityType = entityType,
                field = field,
                value = context.deserialize<LocalDate>(
                    obj.get("value")?.takeUnless { it.isJsonNull },
                    LocalDate::class.java
                )
            )
            // Any failure reading the list, such as a string where an array is expected, is
            // swallowed and gives an empty list, so this value is never null.
            DataType.ATTACHMENT -> PropertyValue.Attachment(
                id = id,
                name = name,
                dataType = dataType,
                entityType = entityType,
                field = field,
                value = runCatching {
                    context.deserialize<List<Attach>>(
                        obj.get("value"),
                        object : TypeToken<List<Attach>>() {}.type
                    ) ?: emptyList()
                }.getOrDefault(emptyList())
            )
            // Both list types become MultiSelect holding Longs, and a bad or absent value gives an
            // empty list.
            DataType.MULTI_SELECT,
            DataType.NUMBER_LIST -> PropertyValue.MultiSelect(
                id = id,
                name = name,
                dataType = dataType,
                entityType = entityType,
                field = field,
                value = runCatching {
                    context.deserialize<List<Long>>(
                        obj.get("value"),
                        object : TypeToken<List<Long>>() {}.type
                    ) ?: emptyList()
                }.getOrDefault(emptyList())
            )
            else -> PropertyValue.Text(
                id = id,
                name = name,
                dataType = dataType,
                entityType = entityType,
                field = field,
                value = runCatching {
                    // runCatching turns each failing case into null: a missing key (the predicate
                    // then runs on null), a JSON null, or an object or array that asString
                    // rejects.
                    obj.get("value").takeUnless { it.isJsonNull }?.asString
                }.getOrNull()
            )
        }
    }

    override fun selectDeserializer(element: JsonElement): KSerializer<out PropertyValue> {
        // Only the lowercase enum name matches, so "number_list" gives NUMBER_LIST. "NUMBER", an
        // absent key or an unknown name falls back to UNKNOWN, and a non-primitive data_type makes
        // jsonPrimitive throw.
        val dataType = element.jsonObject
            .get(key = "data_type")
            ?.let { value ->
                value.jsonPrimitive.content
            }
            .let { dataType ->
                DataType.values().find { type ->
                    type.name.lowercase() == dataType
                } ?: DataType.UNKNOWN
            }

        // This mapping mirrors deserialize, and STRING and UNKNOWN both end up as Text.
        return when (dataType) {
            DataType.NUMBER -> PropertyValue.Number.serializer()
            DataType.DATE -> PropertyValue.Date.serializer()
            DataType.ATTACHMENT -> PropertyValue.Attachment.serializer()
            DataType.MULTI_SELECT,
            DataType.NUMBER_LIST -> PropertyValue.MultiSelect.serializer()
            else -> PropertyValue.Text.serializer()
        }
    }

}
