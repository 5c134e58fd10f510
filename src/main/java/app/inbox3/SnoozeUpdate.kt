/*
 * Caches the successful result in the request cache under the passed requestId, not under the
 * payload's own id.
 */
package app.inbox3

import com.belbero.model.inbox.InboxRequest
import com.belbero.networking.LoadResult

suspend fun SnoozeUpdate(repository: InboxRepository, requestId: Long, loadResult: LoadResult.Success<InboxRequest>) {
    repository.requestCache.put(requestId, loadResult.payload)
}
