/*
 * Serializer storing a Joda LocalDate as an ISO date-time string at UTC midnight and reading such
 * strings back as dates.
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
import org.joda.time.LocalDate

object LocalDateSerializer : KSerializer<LocalDate> {

    private val DESCRIPTOR: SerialDescriptor = PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)

    override val descriptor: SerialDescriptor
        get() = DESCRIPTOR

    override fun deserialize(decoder: Decoder): LocalDate {
        // The day is read in UTC, so text ending T23:00-02:00 is 01:00 UTC, and the next calendar
        // day comes back.
        return DateTime.parse(decoder.decodeString())
            .withZone(DateTimeZone.UTC)
            .toLocalDate()
    }

    override fun serialize(encoder: Encoder, value: LocalDate) {
        // Takes midnight in the default zone, then keeps the fields while swapping the zone to
        // UTC, so the same day is written as T00:00:00.000Z.
        val dateTime = value.toDateTimeAtStartOfDay().withZoneRetainFields(DateTimeZone.UTC)
        return encoder.encodeString(dateTime.toString())
    }
}
