package co.quateto.core.model

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.belbero.networking.LoadResult
import org.koin.core.context.GlobalContext

/** Passes each API validation error of a failed client request to the handler for its field. */
inline fun LoadResult.Failure<Client>.clientErrors(
    nameError: (message: String) -> Unit,
    phoneError: (message: String, count: String?, originalClient: Client?) -> Unit,
    emailError: (message: String, count: String?) -> Unit,
    tagsError: (message: String) -> Unit,
    organizationNameError: (message: String) -> Unit,
    organizationInnError: (message: String) -> Unit,
    organizationError: (message: String, originalCompany: Organization?) -> Unit,
    customFieldError: (message: String, count: String?, propertyId: Long?) -> Unit,
    unhandledError: (message: String) -> Unit,
) {
    // Errors are handled in order, so one failure can invoke several handlers. Unknown fields go
    // to unhandledError.
    for (error in apiErrors.errors) {
        when (error.field) {
            "client.full_name" -> nameError.invoke(error.message)
            "client.phones" -> phoneError.invoke(error.message, error.value, error.details?.let {
                // Gson is taken from Koin's global context, which must already be started. A
                // malformed details string throws out of the loop here, unlike the property.value
                // case.
                GlobalContext.get().get<Gson>().fromJson(
                    JsonParser.parseString(it).asJsonObject["client"],
                    Client::class.java
                )
            })
            "client.emails" -> emailError.invoke(error.message, error.value)
            "property.value" -> customFieldError.invoke(
                error.message,
                error.value,
                runCatching {
                    // runCatching turns null details, malformed JSON or missing id into a null
                    // propertyId instead of an exception.
                    JsonParser.parseString(error.details!!).asJsonObject["id"].asLong
                }.getOrNull(),
            )
            "client_organization.name" -> organizationNameError.invoke(error.message)
            "client_organization.inn" -> organizationInnError.invoke(error.message)
            "client_organization.id", "client_organization.base" -> organizationError.invoke(
                error.message,
                error.details?.let {
                    // The organization member of details becomes originalCompany. Null details pass
                    // null.
                    GlobalContext.get().get<Gson>().fromJson(
                        JsonParser.parseString(it).asJsonObject["organization"],
                        Organization::class.java
                    )
                },
            )
            else -> unhandledError.invoke(error.message)
        }
    }
}
