/*
 * Loads one page at a time of search results for one chat from the server and turns them into list
 * rows. fetchRemote sends a GET to "messages/search" and uses the last loaded message as the
 * cursor for the next page. It wraps the returned messages as tasks bound to this source's
 * listScope. mapToItems then hands those tasks, the current user's token id and the chat to
 * MessageItemFactory to build the displayed rows.
 */
package app.chat.search

import android.content.Context
import io.noties.markwon.Markwon
import app.chat2.SharedItemType
import app.chat3.ChatRowItem
import app.chat3.MessageItemFactory
import app.config.AppSettings
import app.di2.tokenId
import app.repository2.SimpleDataSource
import app.task.MessageTask
import app.task.asTasks
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import com.belbero.networking.requestResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import org.koin.core.component.inject
import app.items3.DecoratedItem

/**
 * When params is null no filter is sent; otherwise its name is lowercased and sent as the filter.
 */
class SearchMessagesDataSource(
    private val chatId:Long,
    private val params: SharedItemType?,
    parentJob: Job
): SimpleDataSource<MessageTask>(false, false, parentJob = parentJob) {

    private val chat = ChatParameters.PlainChat(chatId)

    private val httpClient:AppSettings by inject()
    private val session: HttpClient by inject()
    private val context: Context by inject()
    private val markwon: Markwon by inject()

    /** The scope the rows' message tasks load their parts in: this source's own. */
    private val job get() = listScope

    override suspend fun mapToItems(list: List<MessageTask>): List<DecoratedItem<*>> {

        // The token's tokenId is what the row factory receives as the user id.
        val userId = httpClient.token.tokenId
        return MessageItemFactory.buildItemsForListWithDefaults(
            context, markwon, list, userId, chat
        )
    }

    override suspend fun fetchRemote(list: List<DecoratedItem<*>>):LoadResult<List<MessageTask>> {
        // The cursor is the id of the last ChatRowItem, so other row kinds are skipped; with no
        // such row, as on the first page, it is null and no message_id is sent.
        val messageId = list.lastOrNull { it is ChatRowItem }?.let {
            it as ChatRowItem
            it.task?.message?.id
        }
        val response = requestResult {
            val httpResponse = session.get("messages/search") {

                parameter("chat_id", chatId)
                parameter("direction", "early")
                parameter("per",pageSize)

                // A blank or whitespace-only query is omitted rather than sent empty.
                if (query.value.isNotBlank()) {
                    parameter("query",query.value)
                }

                if (messageId != null) {
                    parameter("message_id", messageId)
                }
                if (params != null) {
                    parameter("filter", params.name.lowercase())
                }
            }
            // Throwing here keeps a non-success response from being decoded as a message list.
            if (!httpResponse.status.isSuccess()) {
                throw ResponseException(httpResponse, httpResponse.request.url.toString())
            }
            httpResponse.body<List<Message>>()
        }

        // Every variant keeps its code and errors while any messages become non-private tasks; a
        // blank message becomes null.
        return when (response) {
            is LoadResult.Success -> LoadResult.Success(
                payload = response.payload.asTasks(job, getKoin(), chat, private = false),
                code = response.code,
                message = response.message?.ifBlank { null }
            )

            is LoadResult.Failure -> LoadResult.Failure(
                error = response.error,
                data = response.data?.asTasks(job, getKoin(), chat, private = false),
                apiErrors = response.apiErrors,
                code = response.code,
                message = response.message?.ifBlank { null }
            )

            is LoadResult.Loading -> LoadResult.Loading(
                data = response.data?.asTasks(job, getKoin(), chat, private = false)
            )
        }
    }

}
