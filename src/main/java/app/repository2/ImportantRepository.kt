/*
 * Wraps two message API calls, marking and unmarking importance, each run through suspendRequest
 * and reported as LoadResult<Unit>. On success, the important path also hands the returned message
 * to saveMessage, then rebuilds the result with Unit in place of the body.
 */
package app.repository2

import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.ImportantMessage
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ImportantRepository : KoinComponent {
    /**
     * Koin resolves this lazily on first access, so a missing binding fails at the first call, not
     * at construction.
     */
    private val apiService: ApiV3Service by inject()

    suspend fun important(messageId: Long): LoadResult<Unit> {
        val result = suspendRequest({ apiService.important(messageId) }) {
            // Runs on success with the response, and passes its nested data.data payload on as the
            // message.
            setOnSuccessBlock { response ->
                saveMessage(response.data.data)
            }
        }
        // Drop the response body, keep the status details; blank messages become null
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(
                Unit,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Failure -> LoadResult.Failure(
                result.error,
                result.data?.let { Unit },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Loading -> LoadResult.Loading(result.data?.let { Unit })
        }
    }

    suspend fun unimportant(messageId: Long): LoadResult<Unit> {
        // Returned as is, so unlike important, a blank message is not turned into null.
        return suspendRequest({ apiService.unimportant(messageId) })
    }

    // Currently a no-op
    private suspend fun saveMessage(message: ImportantMessage) {
    }

    // Currently a no-op
    suspend fun saveMessages(messages: List<ImportantMessage>) {
    }
}
