/*
 * Stores each inbox from a successful inboxes response in the request cache, keyed by that inbox's
 * id.
 */
package app.inbox3

import com.belbero.model.inbox.InboxesResponse
import com.belbero.networking.LoadResult

suspend fun InboxesById(repository: InboxRepository, loadResult: LoadResult.Success<InboxesResponse>) {
    repository.requestCache.putAll(loadResult.payload.inboxes.associateBy { it.id })
}
