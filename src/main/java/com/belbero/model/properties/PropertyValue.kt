/*
 * Models one stored property value as a sealed hierarchy with one subclass per payload kind: text,
 * number, date, attachment list and id list. Every subclass carries the same metadata (id, name,
 * data type, entity type, field) and renders its payload through valueToString. The two list kinds
 * turn their lists into JSON text with a Gson instance that the caller supplies. Each of those two
 * has a companion fromJson that parses such text back into a list.
 */
package com.belbero.model.properties

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belbero.model.attachment.Attach
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

@Serializable(with = PropertyValueSerializer::class)
sealed class PropertyValue {

    abstract val id: Long
    abstract val name: String
    abstract val dataType: DataType
    abstract val entityType: EntityType
    abstract val field: PropertyType

    /**
     * Returns the payload as text, or null when the payload is null. Attachment and MultiSelect
     * need the Gson and return null without it, while Text, Number and Date ignore it.
     */
    abstract fun valueToString(gson: Gson? = null): String?

    @Serializable
    data class Text(
        override val id: Long,
        override val name: String,
        @SerialName("data_type")
        override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type")
        override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        val value: String? = null
    ) : PropertyValue() {
        override fun valueToString(gson: Gson?): String? = value
    }

    @Serializable
    data class Number(
        override val id: Long,
        override val name: String,
        @SerialName("data_type")
        override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type")
        override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        val value: Long? = null,
    ) : PropertyValue() {
        /**
         * The safe call gives null for a missing number rather than the text "null".
         */
        override fun valueToString(gson: Gson?): String? = value?.toString()
    }

    @Serializable
    data class Date(
        override val id: Long,
        override val name: String,
        @SerialName("data_type")
        override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type")
        override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        @Contextual val value: LocalDate? = null
    ) : PropertyValue() {
        override fun valueToString(gson: Gson?): String? {
            return value?.let { dateToString(it) }
        }

        companion object {

            /**
             * Formatting and parsing share this single immutable formatter, so both directions use
             * the same day.month.year pattern with zero-padded fields.
             */
            private val formatter = DateTimeFormat.forPattern("dd.MM.yyyy")

            fun dateToString(dateTime: LocalDate): String = formatter.print(dateTime)

            // Falls back to today's date when the string cannot be parsed
            fun stringToDate(string: String): LocalDate {
                // Any parse exception, including one from an empty string, is caught here.
                // parseDateTime builds a DateTime in the default zone, and toLocalDate keeps only
                // its date part.
                return runCatching {
                    formatter.parseDateTime(string).toLocalDate()
                }.getOrDefault(LocalDate())
            }

        }
    }

    @Serializable
    data class Attachment(
        override val id: Long,
        override val name: String,
        @SerialName("data_type")
        override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type")
        override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        @JvmField val value: List<Attach> = emptyList(),
    ) : PropertyValue() {
        override fun valueToString(gson: Gson?): String? {
            // Passing the explicit list type lets Gson serialize the elements as Attach objects.
            return gson?.toJson(value, attachListType)
        }

        companion object {
            /**
             * The anonymous TypeToken subclass keeps the generic element type that erasure would
             * lose. Without it, fromJson would not yield Attach instances.
             */
            private val attachListType = object : TypeToken<List<Attach>>() {}.type

            fun fromJson(json: String?, gson: Gson): List<Attach> {
                // Null, empty or whitespace-only text returns an empty list without calling Gson.
                return if (json.isNullOrBlank()) emptyList() else gson.fromJson(json, attachListType)
            }
        }
    }

    @Serializable
    data class MultiSelect(
        override val id: Long,
        override val name: String,
        @SerialName("data_type")
        override val dataType: DataType = DataType.UNKNOWN,
        @SerialName("entity_type")
        override val entityType: EntityType = EntityType.UNKNOWN,
        override val field: PropertyType = PropertyType.CUSTOM,
        @JvmField val value: List<Long> = emptyList(),
    ) : PropertyValue() {
        override fun valueToString(gson: Gson?): String? {
            return gson?.toJson(value, listType)
        }

        companion object {
            private val listType = object : TypeToken<List<Long>>() {}.type

            fun fromJson(json: String?, gson: Gson): List<Long> {
                // Blank text maps to an empty list. For example, "[3,7]" parses to the ids 3 and 7
                // as Long values through listType.
                return if (json.isNullOrBlank()) emptyList() else gson.fromJson(json, listType)
            }
        }
    }
}
