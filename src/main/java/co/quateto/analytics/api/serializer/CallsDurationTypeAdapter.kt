/*
 * Turns the call-duration JSON into a CallsDuration holding the total, an average parsed from a
 * string, and one bucket per data entry ordered by lower bound.
 */
package co.quateto.analytics.api.serializer

import co.quateto.analytics.model.CallsDuration
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CallsDurationTypeAdapter : JsonDeserializer<CallsDuration> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CallsDuration {

        val callsDurationJsonObject = json.asJsonObject

        val totalCalls = callsDurationJsonObject["total"].asInt

        // A JSON null average becomes 0, while a non-numeric string makes toFloat throw.
        val averageDuration = callsDurationJsonObject["average"]
            .takeIf { !it.isJsonNull }
            ?.asString
            ?.toFloat() ?: 0F

        // The finished list is sorted by from, descending, with null counted as 0, so the
        // open-lower bucket comes last.
        val data = callsDurationJsonObject["data"].asJsonArray.map {
            val json = it.asJsonObject
            // After the first four characters are dropped, "10-30" gives from 10 and to 30, and
            // "<15" gives from null and to 15; an open bound is read from the last two characters
            // only.
            val durationString = json["title"].asString.drop(4)

            // "<" marks an open lower bound, ">" an open upper bound, otherwise a "from-to" range
            val from = when {
                durationString.contains("<") -> null

                durationString.contains(">") -> durationString.takeLast(2).toInt()

                else -> durationString.split("-").first().toInt()
            }

            val to = when {
                durationString.contains(">") -> null

                durationString.contains("<") -> durationString.takeLast(2).toInt()

                else -> durationString.split("-").last().toInt()
            }

            CallsDuration.Data(from, to, json["count"].asInt)
        }.sortedByDescending { it.from ?: 0 }

        return CallsDuration(
            totalCalls,
            averageDuration,
            data
        )

    }

}
