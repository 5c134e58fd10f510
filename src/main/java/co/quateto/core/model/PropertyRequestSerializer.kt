/*
 * Encodes a PropertyRequest as a structure of id, optional field and value, and is used for
 * sending only, since decoding always throws. The value's serializer is chosen at runtime. Lists
 * are matched by their first element, other values go through the encoder's contextual module and
 * then the class's own serializer, and null becomes JSON null.
 */
package co.quateto.core.model

import co.quateto.core.model.request.AttachRequest
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializerOrNull
import timber.log.Timber

object PropertyRequestSerializer : KSerializer<PropertyRequest> {
    /**
     * Element indices 0, 1 and 2 are the ones serialize passes. The value element is declared as
     * JsonElement, but it is written with whichever serializer fits the runtime type.
     */
    private val DESCRIPTOR: SerialDescriptor = buildClassSerialDescriptor("PropertyRequest") {
        element("id", Long.serializer().descriptor)
        element("value", JsonElement.Companion.serializer().descriptor)
        element("field", String.serializer().descriptor)
    }

    @OptIn(InternalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: PropertyRequest) {
        encoder.encodeStructure(DESCRIPTOR) {
            encodeLongElement(DESCRIPTOR, 0, value.id)
            value.field?.let {
                // Field names are sent in lowercase, so a name PRICE goes out as price. A null
                // field leaves this element out.
                encodeStringElement(DESCRIPTOR, 2, it.name.lowercase())
            }
            if (value.value != null) {
                // A contextual registration in the encoder's module takes precedence over the
                // class's generated serializer. The result is null when neither exists.
                @Suppress("UNCHECKED_CAST") val serializer: KSerializer<Any>? =
                    encoder.serializersModule.getContextual(value.value::class) as KSerializer<Any>? ?: value.value::class.serializerOrNull() as KSerializer<Any>?
                // Lists are encoded by the type of their first element; an empty list as a list of Unit
                if (value.value is List<*>) {
                    val valueAsList = value.value
                    if (valueAsList.isEmpty()) {
                        // The cast is unchecked, but no element is ever read, so an empty list of
                        // any element type encodes as an empty array.
                        encodeSerializableElement(DESCRIPTOR, 1, ListSerializer(Unit.serializer()), valueAsList as List<Unit>)
                    } else {
                        when (valueAsList.first()) {
                            is AttachRequest -> {
                                encodeSerializableElement(DESCRIPTOR, 1, ListSerializer(AttachRequest.serializer()), valueAsList as List<AttachRequest>)
                            }

                            is Long -> {
                                encodeSerializableElement(DESCRIPTOR, 1, ListSerializer(Long.serializer()), valueAsList as List<Long>)
                            }
                        }
                    }
                } else if (serializer == null) {
                    // With no serializer found, the value element is skipped entirely, so the
                    // output carries only id and field.
                    Timber.i("Request serializer not found")
                } else {
                    encodeSerializableElement(DESCRIPTOR, 1, serializer, value.value)
                }
            } else {
                // A null value is written explicitly as JSON null rather than omitted.
                encodeSerializableElement(DESCRIPTOR, 1, JsonElement.Companion.serializer(), JsonNull)
            }
        }
    }

    override fun deserialize(decoder: Decoder): PropertyRequest {
        // This serializer is encode-only, so any attempt to decode this type fails.
        throw SerializationException("Can't be deserialized")
    }

    override val descriptor: SerialDescriptor = DESCRIPTOR
}
