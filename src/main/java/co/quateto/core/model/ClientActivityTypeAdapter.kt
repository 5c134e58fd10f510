/*
 * Gson deserializer that reads the type member of an activity object and builds a call or email
 * activity from its entity member, leaving entity parsing to the context.
 */
package co.quateto.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.belbero.model.call.Call
import com.belbero.model.email.Email
import java.lang.reflect.Type

class ClientActivityTypeAdapter : JsonDeserializer<ClientActivityModel> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): ClientActivityModel? {
        val jsonObject = json.asJsonObject

        // Any other type string yields null instead of an error, but a missing type member throws,
        // because asString is called on null.
        return when (val type = jsonObject["type"].asString) {
            "call" -> {
                val callObj: Call = context.deserialize<Call>(jsonObject["entity"], Call::class.java)
                ClientActivityModel.ClientCallActivity(callObj)
            }
            "email" -> {
                val emailObj: Email = context.deserialize<Email>(jsonObject["entity"], Email::class.java)
                ClientActivityModel.ClientEmailActivity(emailObj)
            }
            else -> null
        }
    }
}
