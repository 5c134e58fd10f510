/*
 * Hands a Funnel across a UserSelectionRequest under one shared private tag, and routes a failed
 * load's API errors to name or unknown handlers.
 */
@file:JvmName("FunnelKt")

package co.quateto.core.model.crm

import com.belbero.networking.LoadResult
import app.selection.UserSelectionRequest

private const val FUNNELS_RESULT_TAG = "FUNNELS_RESULT_TAG"

suspend fun UserSelectionRequest.awaitFunnel(): Funnel? =
    awaitResult(FUNNELS_RESULT_TAG)

fun UserSelectionRequest.deliverResult(funnel: Funnel): Boolean =
    setResult(FUNNELS_RESULT_TAG, funnel)

fun LoadResult.Failure<Funnel>.funnelErrors(
    onNameError: (String) -> Unit,
    onUnknown: (String) -> Unit
) {
    apiErrors.forEach {
        // Only this exact field key counts; every other error goes to onUnknown.
        if (it.field == "funnel.name") {
            onNameError(it.message)
        } else {
            onUnknown(it.message)
        }
    }
}
