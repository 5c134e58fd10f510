/*
 * Loads and saves the note attached to a chat over HTTP, keeping a per-chat copy in noteStore
 * keyed by chatId. Each request hits chats/{chatId}/note, turns a non-success status into a
 * ResponseException, and unwraps the DataEnvelope to its data. On success each path puts the
 * payload into noteStore, so collectors of chatNoteFlow for that chat also see notes fetched or
 * saved by the other methods.
 */
package xj

import cache.LongKeyCache
import com.belbero.model.DataEnvelope
import com.belbero.model.note.Note
import com.belbero.networking.LoadResult
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import com.belbero.repository.note.model.NoteRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import app.cache.flow.getOrLoad
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier

class NoteRepository : KoinComponent {

    private val apiClient: HttpClient by inject()
    /**
     * The Note type qualifier makes Koin resolve the LongKeyCache binding registered for notes
     * rather than another LongKeyCache binding.
     */
    private val noteStore: LongKeyCache<Note> by inject(TypeQualifier(Note::class))

    suspend fun fetchChatNote(chatId: Long): LoadResult<Note> {
        // The HTTP request is passed to noteStore.getOrLoad as the loader for chatId, and whatever
        // getOrLoad returns is this method's result.
        return noteStore.getOrLoad(chatId) {
            suspendRequest(
                requestBlock = client@{
                    val response = apiClient.get("chats/$chatId/note")
                    // Non-2xx responses are raised as ResponseException
                    if (!response.status.isSuccess()) {
                        throw ResponseException(response, response.request.url.toString())
                    }
                    return@client response.body<DataEnvelope<Note>>().data
                },
                builderBlock = {
                    setOnSuccessBlock { response ->
                        noteStore.put(
                            key = chatId,
                            value = response.payload
                        )
                    }
                }
            )
        }
    }

    /**
     * Emissions come from noteStore.observe with nulls filtered out, so an empty cache entry for
     * chatId yields nothing until the success handler stores a note.
     */
    fun chatNoteFlow(
        chatId: Long,
    ): Flow<LoadResult<Note>> {
        // Unlike fetchChatNote, this always issues the request and emits what noteStore observes for
        // chatId, so the put on success reaches collectors.
        return flowRequest(
            requestBlock = client@{
                val response = apiClient.get("chats/$chatId/note")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                return@client response.body<DataEnvelope<Note>>().data
            },
            builderBlock = {
                setFlowBlock(
                    block = {
                        noteStore.observe(key = chatId)
                            .filterNotNull()
                    }
                )
                setOnSuccessBlock { response ->
                    noteStore.put(
                        key = chatId,
                        value = response.payload
                    )
                }
            }
        )
    }

    suspend fun saveNote(
        chatId: Long,
        content: String,
        date: DateTime?
    ): LoadResult<Note> {
        // The save does not go through getOrLoad, and noteStore is only written in the success
        // handler, so a failed PUT leaves the previously stored note for chatId in place.
        return suspendRequest(
            requestBlock = client@{
                val response = apiClient.put("chats/$chatId/note") {
                    // createNoteData always gets a non-null date; a null argument becomes
                    // DateTime.now() at the moment the body is built.
                    setBody(NoteRequest(NoteRequest.createNoteData(content, date ?: DateTime.now())))
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                return@client response.body<DataEnvelope<Note>>().data
            },
            builderBlock = {
                setOnSuccessBlock { response ->
                    noteStore.put(
                        key = chatId,
                        value = response.payload
                    )
                }
            }
        )
    }
}
