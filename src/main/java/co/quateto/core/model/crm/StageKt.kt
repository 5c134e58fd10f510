package co.quateto.core.model.crm

import com.belbero.networking.ApiError
import com.belbero.networking.LoadResult

/**
 * Calls one callback per API error, possibly several times; only field "stage.name" reaches
 * onNameError, and an empty list calls neither.
 */
inline fun LoadResult.Failure<Stage>.stageErrors(
    crossinline onNameError: (String) -> Unit, crossinline onUnknown: (String) -> Unit
) {
    apiErrors.forEach { error ->
        when (error.field) {
            "stage.name" -> {
                onNameError(
                    error.message
                )
            }
            else -> {
                onUnknown(
                    error.message
                )
            }
        }
    }
}
