@file:JvmName("TaskKt")

package co.quateto.core.model

import com.google.gson.JsonParser
import com.belbero.networking.LoadResult

/**
 * Reports "property.value" errors with the property id read from the error's details JSON
 * (null when it can't be read); every other error goes to [unhandledError].
 */
inline fun LoadResult.Failure<*>.taskError(
    propertyError: (valueRef: String?, message: String?, index: Long?) -> Unit,
    unhandledError: (String) -> Unit,
) {
    // Each error triggers exactly one callback, in list order.
    apiErrors.errors.forEach { error ->
        if (error.field == "property.value") {
            // A missing, malformed or non-numeric details "id" gives a null index instead of
            // throwing.
            val index = runCatching {
                JsonParser.parseString(error.details).asJsonObject.get("id").asLong
            }.getOrNull()
            // The error message is passed as valueRef and the value as message.
            propertyError(error.message, error.value, index)
        } else {
            unhandledError(error.message)
        }
    }
}
