/*
 * kotlinx.serialization serializer that writes a Joda DateTime as its ISO string, offset included,
 * and reads it back from a single string primitive.
 */
package serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object DateTimeSerializer : KSerializer<DateTime> {

    private val DESCRIPTOR: SerialDescriptor = PrimitiveSerialDescriptor("DateTime", PrimitiveKind.STRING)

    override val descriptor: SerialDescriptor
        get() = DESCRIPTOR

    override fun deserialize(decoder: Decoder): DateTime {
        // Keeps the parsed instant but shows it in the device's default zone, so 12:00Z read on a
        // UTC+2 device yields 14:00+02:00.
        return DateTime.parse(decoder.decodeString()).withZone(DateTimeZone.getDefault())
    }

    override fun serialize(encoder: Encoder, value: DateTime) {
        return encoder.encodeString(value.toString())
    }
}
