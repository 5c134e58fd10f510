package co.quateto.core.model

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.model.contact.Organization
import com.belbero.networking.LoadResult
import org.koin.core.context.GlobalContext

/**
 * Routes each API error to its field callback; fields not listed go to unhandledError.
 */
public fun LoadResult.Failure<Organization>.organizationErrors(
    nameError: ((String?) -> Unit),
    innError: ((String?) -> Unit),
    propertyError: ((Long, String?) -> Unit),
    unhandledError: ((String?) -> Unit)
) {
    for (error in apiErrors.errors) {
        when (error.field) {
            "organization.base", "organization.inn" -> innError(error.message)
            "organization.name" -> nameError(error.message)
            "property.value" -> {
                // The details hold a JSON object whose "id" names the property in error
                val id = error.details?.let {
                    val json = JsonParser.parseString(it)
                    // Gson comes from the Koin container, so Koin must already be started.
                    GlobalContext.get().get<Gson>()
                        .fromJson(json.asJsonObject.get("id"), Long::class.javaObjectType)
                }
                // A property error with null details or id is dropped, never passed to
                // unhandledError.
                if (id != null) {
                    propertyError(id, error.message)
                }
            }

            else -> unhandledError(error.message)
        }
    }
}
