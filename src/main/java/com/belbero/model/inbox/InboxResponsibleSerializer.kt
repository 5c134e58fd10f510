/*
 * Serializes a nullable responsible-user id as a long, and maps the value -1 to an explicit null
 * when encoding.
 */
package com.belbero.model.inbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InboxResponsibleSerializer : KSerializer<Long?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("responsible_user_id", PrimitiveKind.LONG)

    /**
     * Decoding reads a plain long and never returns null.
     */
    override fun deserialize(decoder: Decoder): Long {
        return decoder.decodeLong()
    }

    override fun serialize(encoder: Encoder, value: Long?) {
        if (value != null) {
            // A value of -1 becomes an encoded null. For a null value, or one below -1, the
            // serializer makes no encode call at all.
            if (value == -1L) {
                encoder.encodeNull()
            }
            else if (value >= 0) {
                encoder.encodeLong(value)
            }
        }
    }
}
