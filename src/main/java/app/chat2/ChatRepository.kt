package app.chat2

import app.cache.flow.updateCached
import app.session.currentUserId
import co.quateto.core.model.Chat
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.LoadResult
import com.belbero.networking.applyRetryPolicy
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.HttpException

internal class ChatRepository(
    private val httpClient: HttpClient,
    private val chatCache: ChatCache,
) {
    private suspend fun switchNotifications(chatId: Long, muted: Boolean, payload: LoadResult.Success<Unit>) {
        // Only the cached chat's muted flag changes here; no request is sent.
        chatCache.updateCached(chatId) { it.copy(muted = muted) }
    }

    /**
     * A POST to the chat's favs path pins it; a DELETE unpins it.
     */
    private suspend fun switchPin(chatId: Long, pinned: Boolean) {
        if (pinned) {
            httpClient.post("chats/${chatId}/favs")
        } else {
            httpClient.delete("chats/${chatId}/favs")
        }
    }

    private class SwitchPinContinuation(private val chatId: Long, private val pinned: Boolean, private val repository: ChatRepository) {
        /**
         * These continuations take only a success result, so the cache changes only after the
         * server accepted the change.
         */
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            updateCached(repository.chatCache, chatId) { it.copy(isPinned = pinned) }
        }
    }

    private class AddEditorContinuation(private val chatId: Long, private val userId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            updateCached(repository.chatCache, chatId) { it.copy(managerIds = it.managerIds + userId) }
        }
    }

    private class TransferOwnershipContinuation(private val chatId: Long, private val newOwnerId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            updateCached(repository.chatCache, chatId) {
                // ownerId and owner are set together so the cached chat never pairs a new owner id
                // with the old owner object.
                it.copy(owner = repository.userRepository.findUser(newOwnerId), ownerId = newOwnerId)
            }
        }
    }

    private class DealStageUpdate(private val stageId: Long) : Function1<Chat, Chat> {
        public override operator fun invoke(chat: Chat): Chat {
            return chat.copy(dealStageId = stageId)
        }
    }

    private class DealStageFlow(private val upstream: Flow<Chat?>) : Flow<Long> {
        override suspend fun collect(collector: FlowCollector<Long>) {
            upstream.collect(DealStageCollector(collector))
        }
    }

    private class DealStageCollector(private val downstream: FlowCollector<Long>) : FlowCollector<Chat?> {
        override suspend fun emit(value: Chat?) {
            // A null chat or a null stage id is dropped rather than emitted, so downstream only
            // ever receives real stage ids.
            val stageId = value?.dealStageId ?: return
            downstream.emit(stageId)
        }
    }

    private class ByIdRequestConfigurer(
        private val chatId: Long,
        private val retry: Boolean,
        private val repository: ChatRepository
    ) : Function1<DataRequestBuilder<Chat>, Unit> {
        public override operator fun invoke(builder: DataRequestBuilder<Chat>): Unit {
            builder.setOnSuccessBlock {
                val chat = it.payload
                repository.storeChat(chat)
            }
            // A forbidden response means the chat is no longer accessible, so it is evicted from the cache.
            builder.setOnErrorBlock {
                val error = it.error
                // Both Retrofit and Ktor error types are checked so that a 403 from either client
                // evicts the chat. Any other failure leaves the cached chat in place.
                if (error is HttpException) {
                    if (it.code == 403) {
                        repository.evictChat(chatId)
                    }
                } else if (error is ResponseException && error.response.status == HttpStatusCode.Forbidden) {
                    repository.evictChat(chatId)
                }
            }
            // Retries are added only when the caller asks for them.
            if (retry) {
                builder.applyRetryPolicy()
            }
        }
    }

    private class ByIdFlowContinuation(private val chatId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(): Flow<Chat> {
            return repository.observeChat(chatId)
        }
    }

    private class ByIdFlowResponseContinuation(private val repository: ChatRepository) {
        suspend operator fun invoke(success: LoadResult.Success<Chat>) {
            repository.storeChat(success.payload)
        }
    }

    private class LeaveChatContinuation(private val chatId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            updateCached(repository.chatCache, chatId) {
                it.copy(
                    memberIds = it.memberIds?.minus(repository.session.currentUserId()),
                    withoutTagMemberIds = it.withoutTagMemberIds?.minus(repository.session.currentUserId())
                )
            }
        }
    }

    private class ImageFormBuilder(private val file: File) : Function1<FormBuilder, Unit> {
        public override operator fun invoke(formData: FormBuilder): Unit {
            // The whole file is loaded into memory before it is appended to the form.
            val bytes = file.readBytes()
            // If the extension is unknown or missing, the part is sent as generic binary instead
            // of failing.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                ?: "application/octet-stream"
            formData.append("image", bytes, Headers.build {
                append(HttpHeaders.ContentType, mimeType)
                append(HttpHeaders.ContentDisposition, "filename=\"" + file.name + "\"")
            })
        }
    }
}
