package co.quateto.core.model

import com.belbero.model.properties.Property
import com.belbero.networking.LoadResult

/**
 * Reports the message of the first "property.name" API error, if any, to [nameError].
 */
fun LoadResult.Failure<List<Property>>.propertyErrors(nameError: (String) -> Unit) {
    // Only the first matching error is reported; otherwise nameError is never called.
    this.apiErrors.firstOrNull { it.field == "property.name" }?.let {
        nameError(it.message)
    }
}
