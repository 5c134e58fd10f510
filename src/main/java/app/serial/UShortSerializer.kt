/*
 * Writes a UShort as an inline value over a Short. toShort keeps the bits, so 65535 is written as
 * -1, and toUShort turns it back into 65535 when read. The descriptor comes from the library's
 * UShort serializer.
 */
package app.serial

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("NOTHING_TO_INLINE")
internal object UShortSerializer : KSerializer<UShort> {
    override val descriptor: SerialDescriptor = UShort.serializer().descriptor
    inline override fun serialize(encoder: Encoder, value: UShort) = encoder.encodeInline(descriptor).encodeShort(value.toShort())
    inline override fun deserialize(decoder: Decoder): UShort = decoder.decodeInline(descriptor).decodeShort().toUShort()
}
