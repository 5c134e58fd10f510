/*
 * Stores every contact from a successful load in the contact cache, keyed by id.
 */
package app.inbox3

import com.belbero.model.inbox.InboxContact
import com.belbero.networking.LoadResult

suspend fun ContactsById(repository: InboxRepository, loadResult: LoadResult.Success<List<InboxContact>>) {
    repository.contactCache.putAll(loadResult.payload.associateBy { it.id })
}
