/*
 * Fetches the tags with the given ids for one tag property with the repository's HTTP client,
 * checks the status, and returns the data list from the response envelope.
 */
package app.repository2

import com.belbero.model.DataEnvelope
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

internal class TagsByIdsRequestLambda(
    private val repository: CustomTagRepository,
    private val tagPropertyId: TagPropertyId,
    private val ids: List<Long>,
) {

    suspend operator fun invoke(): List<Tag> {
        // Each id becomes a repeated ids[] query parameter, so ids [3, 7] add ids[]=3 and ids[]=7,
        // and an empty list adds none.
        val response = repository.httpClient.get("custom_properties/$tagPropertyId/custom_tags") {
            ids.forEach { tagId ->
                url.parameters.append("ids[]", tagId.toString())
            }
        }
        // Any non-2xx status throws a ResponseException carrying the response and request URL, and
        // the body is not read.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<DataEnvelope<List<Tag>>>().data
    }
}
