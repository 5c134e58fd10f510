/*
 * Reads and writes Joda LocalDate as full ISO date-time strings anchored to UTC.
 */
package app.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

class LocalDateTypeAdapter : TypeAdapter<LocalDate>() {

    /**
     * A JSON null gives null and is consumed by nextNull. Otherwise the string is parsed and moved
     * to UTC before the date is taken, so 23:30 at -02:00 yields the following day.
     */
    override fun read(reader: JsonReader): LocalDate? {
        val value = reader
        return value.takeIf { reader.peek() != JsonToken.NULL }
            ?.run { nextString() }
            ?.let { DateTime.parse(it) }
            ?.withZone(DateTimeZone.UTC)
            ?.toLocalDate()
            .also {
                if (it == null) reader.nextNull()
            }
    }

    override fun write(out: JsonWriter, date: LocalDate?) {
        // Writes midnight with its fields kept but relabelled UTC, ending in Z. For null,
        // nullValue is written and the early return skips value().
        out.value(date?.toDateTimeAtStartOfDay()?.withZoneRetainFields(DateTimeZone.UTC)?.toString() ?: run {
            out.nullValue()
            return
        })
    }

}
