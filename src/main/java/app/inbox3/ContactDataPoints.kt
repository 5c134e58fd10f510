/*
 * Loads inbox contacts by id through the repository's contact cache, giving loadAllOrMissing a
 * block that requests the "inbox_contacts" endpoint with the ids as query parameters and returns
 * the data list from the response envelope.
 */
package app.inbox3

import app.cache.flow.loadAllOrMissing
import com.belbero.model.DataEnvelope
import com.belbero.model.inbox.InboxContact
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

class ContactDataPoints(
    private val repository: InboxRepository,
) {

    suspend fun fetchContacts(
        missingIds: List<Long>,
        client: HttpClient,
    ): List<InboxContact> {
        val contactCache = repository.contactCache
        return contactCache.loadAllOrMissing(missingIds) {
            val response = client.get("inbox_contacts") {
                // Each id is sent only once, so [5, 5, 7] becomes ids[]=5&ids[]=7.
                missingIds.distinct().forEach { id ->
                    url.parameters.append("ids[]", id.toString())
                }
            }

            if (response.status.isSuccess()) {
                response
                    .body<DataEnvelope<List<InboxContact>>>()
                    .data
            } else {
                // A non-success status throws a ResponseException carrying the request URL, so a
                // failed response is never read as contact data.
                throw ResponseException(response, response.request.url.toString())
            }
        }
    }
}
