/*
 * Parses the data object of the monthly call-activity JSON and keys each count by a DateTime read
 * from its "MM-dd-yyyy" key.
 */
package co.quateto.analytics.api.serializer

import co.quateto.analytics.model.MonthlyCalls
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class MonthlyCallsTypeAdapter : JsonDeserializer<MonthlyCalls?> {

    /**
     * No zone is set, so keys parse as midnight in the default zone; a key that does not match the
     * pattern makes parse throw.
     */
    private val formatter = DateTimeFormat.forPattern("MM-dd-yyyy")

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): MonthlyCalls? {

        val performed = json.asJsonObject.getAsJsonObject("data")
            .entrySet()
            .associate { DateTime.parse(it.key, formatter) to it.value.asInt }

        return MonthlyCalls(performed)
    }

}
