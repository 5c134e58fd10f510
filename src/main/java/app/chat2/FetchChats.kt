/*
 * Fetches one page of chats from the "chats" endpoint with the given client, turning a
 * ChatHistoryQuery into query parameters. Optional filters are added only when they have a value.
 * A non-success status throws, and a success returns the records list of the decoded Chats body.
 */
package app.chat2

import co.quateto.core.model.Chat
import co.quateto.core.model.Chats
import app.params.addCollectionToRequest
import app.params.addNonBlankToRequest
import app.params.addNonNullToRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import io.ktor.http.HttpMethod
import io.ktor.client.plugins.ResponseException

internal class FetchChats : suspend (ChatHistoryQuery, HttpClient) -> List<Chat> {

    override suspend fun invoke(query: ChatHistoryQuery, repository: HttpClient): List<Chat> {
        val response = repository.request {
            url("chats")
            // The enum name is lowercased for the type parameter, and a null chatType leaves the
            // parameter out.
            addNonNullToRequest("type", query.chatType?.name?.lowercase())
            addNonNullToRequest("chat_id", query.anchorId)
            addNonBlankToRequest("query", query.searchText)
            // pageSize is always sent, unlike the optional filters around it.
            parameter("per", query.pageSize)
            addCollectionToRequest("include[]", query.includes)
            // chatIds are sent under the user_ids[] parameter name.
            addCollectionToRequest("user_ids[]", query.chatIds)
            method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<Chats>().records
    }
}
