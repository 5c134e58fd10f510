/*
 * Builds per-hour DailyCalls from two JSON maps whose keys are "dd-HH" in UTC: data holds all
 * calls and missed holds the missed ones. Each key becomes the hour of day in the device's default
 * zone.
 */
package co.quateto.analytics.api.serializer

import co.quateto.analytics.model.DailyCalls
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class DailyCallsTypeAdapter : JsonDeserializer<DailyCalls?> {

    private val formatter = DateTimeFormat.forPattern("dd-HH").withZoneUTC()
    /**
     * The default zone is read once, when the adapter is created.
     */
    private val zone = DateTimeZone.getDefault()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DailyCalls? {

        // Keys that fall on the same local hour overwrite each other, and the later entry wins;
        // with the zone at UTC+3, key "05-14" becomes hour 17.
        val performed = json.asJsonObject.getAsJsonObject("data")
            .entrySet()
            .associate { DateTime.parse(it.key, formatter).withZone(zone).hourOfDay to it.value.asInt }

        val missed = json.asJsonObject.getAsJsonObject("missed")
            .entrySet()
            .associate { DateTime.parse(it.key, formatter).withZone(zone).hourOfDay to it.value.asInt }

        // Performed is all minus missed, so 10 calls with 3 missed gives 7; hours that appear only
        // in missed are left out here.
        val missedPerformed = performed.mapValues { it.value - (missed[it.key] ?: 0) }

        return DailyCalls(
            performed = missedPerformed,
            missed = missed,
            all = performed
        )
    }

}
