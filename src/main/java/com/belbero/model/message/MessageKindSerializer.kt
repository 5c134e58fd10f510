/*
 * Encodes MessageKind as its plain integer code rather than its name.
 */
package com.belbero.model.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MessageKindSerializer : KSerializer<MessageKind> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("MessageKind", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): MessageKind {
        // An unrecognised code decodes as UNKNOWN instead of failing.
        return MessageKind.byValue(decoder.decodeInt())
    }

    override fun serialize(encoder: Encoder, value: MessageKind) {
        // UNKNOWN is written as -1.
        encoder.encodeInt(value.value)
    }
}
