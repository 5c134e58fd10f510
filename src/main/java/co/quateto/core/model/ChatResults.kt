@file:JvmName("ChatKt")

package co.quateto.core.model

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.belbero.networking.ApiError
import com.belbero.networking.LoadResult
import java.io.IOException
import org.koin.core.context.GlobalContext
import app.selection.UserSelectionRequest

/**
 * One tag shared by awaitChats and deliverResult, so the sent list reaches the awaiting side.
 */
private const val CHATS_RESULT_TAG = "CHATS_RESULT_TAG"

suspend fun UserSelectionRequest.awaitChats(): List<Chat> = awaitResult(CHATS_RESULT_TAG)

fun LoadResult.Failure<Chat>.chatErrors(
    titleError: (String) -> Unit,
    onNoConnection: () -> Unit,
    unknown: (String) -> Unit,
) {
    // An IOException with code 0 means no connection, so per-field API errors are not reported.
    if (error is IOException && code == 0) {
        onNoConnection()
        return
    }
    apiErrors.forEach { error: ApiError ->
        when (error.field) {
            "chat.name" -> titleError(error.message)
            else -> unknown(error.message)
        }
    }
}

fun LoadResult.Failure<Chat>.dealErrors(
    titleError: (String) -> Unit,
    costError: (String) -> Unit,
    stepError: (String) -> Unit,
    clientError: (String) -> Unit,
    productError: (String) -> Unit,
    noteError: (String) -> Unit,
    propertyError: (Long, String) -> Unit,
    unknown: (String) -> Unit,
) {
    // Each API error goes to one callback by its code; unknown codes go to unknown.
    apiErrors.forEach { error: ApiError ->
        when (error.field) {
            "deal.name" -> titleError(error.message)
            "deal.deal_cost" -> costError(error.message)
            "deal.stage_id" -> stepError(error.message)
            "client.id" -> clientError(error.message)
            "customer_item.id" -> productError(error.message)
            "property.value" -> {
                // The property id is carried in the error's JSON payload
                (error.details?.let {
                    // Throws if the payload is not a JSON object; a missing id skips
                    // propertyError.
                    val json = JsonParser.parseString(it)
                    GlobalContext.get().get<Gson>()
                        .fromJson(json.asJsonObject.get("id"), Long::class.javaObjectType)
                })?.let { id -> propertyError(id, error.message) }
            }

            "note.content" -> noteError(error.message)
            else -> unknown(error.message)
        }
    }
}

fun UserSelectionRequest.deliverResult(list: List<Chat>): Boolean =
    setResult(CHATS_RESULT_TAG, list)
