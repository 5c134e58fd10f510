package app.chat2

import app.cache.flow.getAndLoadMissing
import app.cache.flow.updateCached
import app.di2.IdTokenStore
import app.di2.tokenId
import app.params.addCollectionToRequest
import app.user.UserRepository
import cache.LongKeyCache
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatMembers
import co.quateto.core.model.ChatMembersIds
import co.quateto.core.model.Chats
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody
import co.quateto.core.model.DealState
import co.quateto.core.model.MeetingRoom
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.model.DataEnvelope
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.LoadResult
import com.belbero.networking.map
import com.belbero.networking.applyRetryPolicy
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import retrofit2.HttpException

/**
 * The in-memory cache of chats (and deals, which are chats too), keyed by chat id.
 */
typealias ChatCache = LongKeyCache<Chat>

/**
 * Chats and deals: reads go through [chatCache] first and fall back to the server; every change the
 * server accepts, and every chat a socket event brings, is written into the cache, which its
 * observers see.
 */
class ChatRepository : KoinComponent {
    internal val apiClient: HttpClient by inject()
    internal val chatCache: ChatCache by inject(named<Chat>())
    internal val meetingRoomCache: LongKeyCache<MeetingRoom> by inject(named<MeetingRoom>())
    internal val userRepository: UserRepository by inject()
    private val idTokenStore: IdTokenStore by inject()
    private val threadRepository: ThreadRepository by inject()

    internal fun currentUserId(): Long = idTokenStore.tokenId()

    // --- reads

    /**
     * The cached chat, or null while nothing has cached it.
     */
    fun getCachedChat(chatId: Long): Chat? = chatCache.get(chatId)

    /**
     * The chat as the cache holds it, and every later change; nothing is emitted until it is cached.
     */
    fun observeChat(chatId: Long): Flow<Chat> = chatCache.observe(chatId).filterNotNull()

    /**
     * The deal stage of the cached chat, and every later change of it.
     */
    fun observeDealStage(chatId: Long): Flow<Long> = DealStageFlow(chatCache.observe(chatId))

    /**
     * Loads the chat from the server and then follows the cached chat.
     */
    fun observeChatById(chatId: Long, retry: Boolean = false): Flow<LoadResult<Chat>> =
        flowRequest({ requestChat(chatId) }) {
            ByIdRequestConfigurer(chatId, retry, this@ChatRepository)(this)
            setFlowBlock { ByIdFlowContinuation(chatId, this@ChatRepository)() }
        }

    /**
     * The cached chat, else the server's, which is cached then.
     */
    suspend fun getChat(chatId: Long): LoadResult<Chat> =
        chatCache.get(chatId)?.let { LoadResult.Success(it) } ?: fetchChat(chatId)

    /**
     * Always asks the server; the chat it returns is cached, and a 403 evicts the cached one.
     */
    suspend fun fetchChat(chatId: Long, retry: Boolean = false): LoadResult<Chat> =
        suspendRequest({ requestChat(chatId) }) {
            ByIdRequestConfigurer(chatId, retry, this@ChatRepository)(this)
        }

    /**
     * The chats of [ids]: those cached, and the missing ones from the server.
     */
    suspend fun chats(ids: List<Long>): LoadResult<List<Chat>> =
        chatCache.getAndLoadMissing(ids) { missing ->
            suspendRequest({
                checked(apiClient.get("chats") {
                    addCollectionToRequest("ids[]", missing)
                    parameter("per", missing.size)
                }).body<Chats>().records
            }) {
                setOnSuccessBlock(ProcessChats(this@ChatRepository))
            }
        }

    /**
     * One page of chats of [subType] (all types when null) after [chatId], matching [query], with
     * the users of [label] as members; every chat of the page is cached.
     */
    suspend fun fetchChats(
        limit: Int = 12,
        subType: SubTypeChat? = null,
        query: String? = null,
        chatId: Long? = null,
        label: List<Long>? = null,
    ): LoadResult<List<Chat>> = suspendRequest({
        FetchChats()(
            ChatHistoryQuery(
                chatType = subType,
                anchorId = chatId,
                pageSize = limit,
                searchText = query,
                chatIds = label
            ),
            apiClient
        )
    }) {
        setOnSuccessBlock(ProcessChats(this@ChatRepository))
    }

    /**
     * Members and group tags of the chat from the server; the cached chat keeps their ids.
     */
    suspend fun fetchChatMembersWithTags(chatId: Long): LoadResult<ChatMembers> = suspendRequest({
        checked(apiClient.get("chats/$chatId/members")).body<ChatMembers>()
    }) {
        setOnSuccessBlock(FetchChatMembers(this@ChatRepository, chatId))
    }

    /**
     * Member and group tag ids of the cached chat; both empty when it is not cached.
     */
    fun getChatMembersIds(chatId: Long): ChatMembersIds {
        val chat = chatCache.get(chatId)
        return ChatMembersIds(chat?.memberIds.orEmpty(), chat?.groupTagIds.orEmpty())
    }

    fun getResponsibleUserIds(chatId: Long): List<Long> =
        chatCache.get(chatId)?.responsibleUserIds.orEmpty()

    /**
     * The owner id (-1 when the chat is not cached) and the editors of the cached chat.
     */
    fun getOwnerAndManagerIds(chatId: Long): Pair<Long, List<Long>> {
        val chat = chatCache.get(chatId)
        return Pair(chat?.ownerId ?: -1L, chat?.managerIds.orEmpty())
    }

    /**
     * The url of the chat's meeting room; the room is cached under the chat id.
     */
    suspend fun fetchMeetingRoomUrl(chatId: Long): LoadResult<String> {
        val cached = meetingRoomCache.get(chatId)
        if (cached != null) return LoadResult.Success(cached.url)
        return when (val result = suspendRequest(FetchMeetingRoom(this, chatId), MeetingRoomRequest(this, chatId))) {
            is LoadResult.Success -> LoadResult.Success(result.payload.url, result.code, result.message)
            is LoadResult.Failure -> LoadResult.Failure(result.error, null, result.apiErrors, result.code, result.message)
            is LoadResult.Loading -> LoadResult.Loading(null)
        }
    }

    // --- changes sent to the server

    suspend fun createChat(request: ChatRequest): LoadResult<Chat> = suspendRequest({
        checked(apiClient.post("chats") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }).body<DataEnvelope<Chat>>().data
    }) {
        setOnSuccessBlock { cacheChat(it.payload) }
    }

    suspend fun createDeal(request: DealRequest): LoadResult<Chat> = suspendRequest({
        checked(apiClient.post("deals") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }).body<DataEnvelope<Chat>>().data
    }) {
        setOnSuccessBlock { cacheChat(it.payload) }
    }

    /**
     * Edits the deal; the chat the server returns replaces the cached one.
     */
    suspend fun editDeal(id: Long, request: DealRequest): LoadResult<Chat> = suspendRequest({
        checked(apiClient.patch("deals/$id") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }).body<Chat>()
    }) {
        setOnSuccessBlock { cacheChat(it.payload) }
    }

    /**
     * Sets the deal's [state] (working, successful, failed, archived).
     */
    suspend fun updateDealState(chatId: Long, state: DealState): LoadResult<Chat> =
        editDeal(chatId, DealRequest(deal = DealRequestBody(state = state)))

    /**
     * Renames the chat; the chat the server returns replaces the cached one.
     */
    suspend fun editTitle(chatId: Long, title: String): LoadResult<Chat> = updateChat(chatId, ChatRequest(ChatData(name = title)))

    /** Saves the chat's fields in [request] (EditChatTitleTask sends the name); the returned chat is cached. */
    suspend fun updateChat(chatId: Long, request: ChatRequest): LoadResult<Chat> = suspendRequest({
        checked(apiClient.put("chats/$chatId") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }).body<DataEnvelope<Chat>>().data
    }) {
        setOnSuccessBlock { cacheChat(it.payload) }
    }

    suspend fun deleteChat(chatId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.delete("chats/$chatId"))
        Unit
    }) {
        setOnSuccessBlock { chatCache.remove(chatId) }
    }

    /**
     * Moves the chat to the archive; the cached chat is marked archived.
     */
    suspend fun archiveChat(chatId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.put("chats/$chatId") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { putJsonObject("chat") { put("archived", true) } })
        })
        Unit
    }) {
        setOnSuccessBlock { chatCache.updateCached(chatId) { chat -> chat.copy(archived = true) } }
    }

    suspend fun deleteDeal(chatId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.delete("deals/$chatId"))
        Unit
    }) {
        setOnSuccessBlock { chatCache.remove(chatId) }
    }

    /**
     * Marks the chat read for the signed-in user up to its last message; the cached chat follows.
     */
    suspend fun markAsRead(chatId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.put("chats/$chatId/read"))
        Unit
    }) {
        setOnSuccessBlock { markChatRead(chatId) }
    }

    /**
     * The signed-in user leaves the chat; the cached chat loses that member.
     */
    suspend fun leaveChat(chatId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.delete("chats/$chatId/members/${currentUserId()}"))
        Unit
    }) {
        setOnSuccessBlock { LeaveChatContinuation(chatId, this@ChatRepository)(it) }
    }

    /**
     * Removes [userId] from the chat's members; the cached chat loses that member.
     */
    suspend fun kickChatMember(chatId: Long, userId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.delete("chats/$chatId/members/$userId"))
        Unit
    }) {
        setOnSuccessBlock {
            chatCache.updateCached(chatId) { chat ->
                chat.copy(
                    memberIds = chat.memberIds?.minus(userId),
                    withoutTagMemberIds = chat.withoutTagMemberIds?.minus(userId)
                )
            }
        }
    }

    /**
     * Pins ([favorite]) or unpins the chat.
     */
    suspend fun updateFavorite(chatId: Long, favorite: Boolean): LoadResult<Unit> = suspendRequest({
        switchPin(chatId, favorite)
    }) {
        setOnSuccessBlock { SwitchPinContinuation(chatId, favorite, this@ChatRepository)(it) }
    }

    /**
     * Turns the chat's notifications on ([enabled]) or off.
     */
    suspend fun updateNotifications(chatId: Long, enabled: Boolean): LoadResult<Unit> = suspendRequest({
        SwitchNotificationsCoroutine(this, enabled, chatId)()
    }) {
        setOnSuccessBlock { chatCache.updateCached(chatId, MuteMapper(enabled)) }
    }

    suspend fun addChannelEditor(chatId: Long, userId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.post("chats/$chatId/managers/$userId"))
        Unit
    }) {
        setOnSuccessBlock { AddEditorContinuation(chatId, userId, this@ChatRepository)(it) }
    }

    suspend fun removeChannelEditor(chatId: Long, userId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.delete("chats/$chatId/managers/$userId"))
        Unit
    }) {
        setOnSuccessBlock(RemoveEditorsCoroutine(this@ChatRepository, chatId, userId))
    }

    suspend fun transferChatOwnership(chatId: Long, userId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.put("chats/$chatId/owner") { parameter("user_id", userId) })
        Unit
    }) {
        setOnSuccessBlock { TransferOwnershipContinuation(chatId, userId, this@ChatRepository)(it) }
    }

    /**
     * Uploads the local file at [uri] as the chat's avatar; the cached chat shows the new image.
     */
    suspend fun updateAvatar(chatId: Long, uri: Uri): LoadResult<co.quateto.core.model.AvatarResponse> =
        suspendRequest(ChangeAvatarContinuation(uri, this, chatId)) {
            setOnSuccessBlock(UpdateChatAvatarAction(this@ChatRepository, chatId))
        }

    // --- the local cache alone (socket events, other repositories)

    /**
     * Caches [chat] in place of the cached one.
     */
    fun cacheChat(chat: Chat) {
        chatCache.put(chat.id, chat)
    }

    fun saveChats(chats: List<Chat>) {
        chatCache.putAll(chats.associateBy { it.id })
    }

    /**
     * Drops the cached chat, so the next read asks the server.
     */
    fun evictChat(chatId: Long) {
        chatCache.remove(chatId)
    }

    fun updateCachedChat(chatId: Long, stageId: Long) {
        chatCache.updateCached(chatId, DealStageUpdate(stageId))
    }

    /**
     * Marks the cached chat read up to its last message.
     */
    fun markChatRead(chatId: Long) {
        chatCache.updateCached(chatId, LastMessageIdMapper)
    }

    private suspend fun requestChat(chatId: Long): Chat =
        checked(apiClient.get("chats/$chatId")).body<DataEnvelope<Chat>>().data

    /**
     * Any non-2xx status throws a ResponseException carrying the request url.
     */
    private fun checked(response: HttpResponse): HttpResponse {
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response
    }

    private suspend fun switchNotifications(chatId: Long, muted: Boolean, payload: LoadResult.Success<Unit>) {
        // Only the cached chat's muted flag changes here; no request is sent.
        chatCache.updateCached(chatId) { it.copy(muted = muted) }
    }

    /**
     * A POST to the chat's favs path pins it; a DELETE unpins it.
     */
    private suspend fun switchPin(chatId: Long, pinned: Boolean) {
        if (pinned) {
            checked(apiClient.post("chats/${chatId}/favs"))
        } else {
            checked(apiClient.delete("chats/${chatId}/favs"))
        }
    }

    private class SwitchPinContinuation(private val chatId: Long, private val pinned: Boolean, private val repository: ChatRepository) {
        /**
         * These continuations take only a success result, so the cache changes only after the
         * server accepted the change.
         */
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            repository.chatCache.updateCached(chatId) { it.copy(favorited = pinned) }
        }
    }

    private class AddEditorContinuation(private val chatId: Long, private val userId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            repository.chatCache.updateCached(chatId) { it.copy(managerIds = it.managerIds + userId) }
        }
    }

    private class TransferOwnershipContinuation(private val chatId: Long, private val newOwnerId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            repository.chatCache.updateCached(chatId) {
                // ownerId and owner are set together so the cached chat never pairs a new owner id
                // with the old owner object.
                it.copy(owner = repository.userRepository.getCachedUser(newOwnerId), ownerId = newOwnerId)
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
                repository.cacheChat(chat)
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
            repository.cacheChat(success.payload)
        }
    }

    private class LeaveChatContinuation(private val chatId: Long, private val repository: ChatRepository) {
        suspend operator fun invoke(result: LoadResult.Success<Unit>) {
            repository.chatCache.updateCached(chatId) {
                it.copy(
                    memberIds = it.memberIds?.minus(repository.currentUserId()),
                    withoutTagMemberIds = it.withoutTagMemberIds?.minus(repository.currentUserId())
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

    /** Cached chats linked to the organization [organizationId]. */
    fun findChatsByOrganizationId(organizationId: Long): List<Chat> =
        chatCache.snapshot().values.filter { it.organizationIds.orEmpty().contains(organizationId) }

    /** Cached chats linked to the client [clientId]. */
    fun findChatsByClientId(clientId: Long): List<Chat> =
        chatCache.snapshot().values.filter { it.clientIds.orEmpty().contains(clientId) }

    /** Cached chats that hold the product or service [productId]. */
    fun findChatsByProductId(productId: Long): List<Chat> =
        chatCache.snapshot().values.filter { chat -> (chat.productIds.orEmpty() + chat.serviceIds.orEmpty()).any { it.id == productId } }

    /**
     * Adds the chosen users and group tags to the chat's members.
     */
    suspend fun inviteToChat(
        chatId: Long,
        users: List<com.belbero.model.user.select.SelectableUser>,
        groups: List<com.belbero.model.user.select.SelectableUser.Group>,
    ): LoadResult<Unit> = inviteUsers(chatId, users.map { it.id() }, groups.map { it.id() })

    /** [inviteToChat] by ids, as InviteUsersTask sends them (a group tag's id may stand among the user ids). */
    suspend fun inviteUsers(id: Long, users: List<Long>, groups: List<Long>): LoadResult<Unit> = suspendRequest({
        checked(apiClient.post("chats/$id/members") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("members", kotlinx.serialization.json.JsonArray(users.map { kotlinx.serialization.json.JsonPrimitive(it) }))
                put("group_tag_ids", kotlinx.serialization.json.JsonArray(groups.map { kotlinx.serialization.json.JsonPrimitive(it) }))
            })
        })
        Unit
    }) {
        setOnSuccessBlock { chatCache.remove(id) }
    }

    /**
     * Removes a group tag and its members from the chat.
     */
    suspend fun removeChatGroupTag(chatId: Long, tagId: Long): LoadResult<Unit> = suspendRequest({
        checked(apiClient.delete("chats/$chatId/group_tags/$tagId"))
        Unit
    }) {
        setOnSuccessBlock { chatCache.remove(chatId) }
    }

    /**
     * Gives the deal the selected responsible users in place of [previous], those it had.
     */
    suspend fun updateResponsibles(chatId: Long, previous: List<Long>, selected: List<Long>): LoadResult<Unit> =
        addResponsible(chatId, selected)

    /** Sets the deal's responsible users to [request] (AddResponsibleTask sends its users and groups in one list). */
    suspend fun addResponsible(id: Long, request: List<Long>): LoadResult<Unit> = suspendRequest({
        checked(apiClient.put("deals/$id") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                putJsonObject("deal") {
                    put("responsible_user_ids", kotlinx.serialization.json.JsonArray(request.map { kotlinx.serialization.json.JsonPrimitive(it) }))
                }
            })
        })
        Unit
    }) {
        setOnSuccessBlock { chatCache.remove(id) }
    }

    /**
     * The chat's members whose nickname or name starts with [query], ignoring case.
     */
    suspend fun searchUsers(chatId: Long, query: String): LoadResult<List<com.belbero.model.user.User>> =
        fetchChatMembersWithTags(chatId).map { members ->
            members.members.filter {
                it.nickname.orEmpty().startsWith(query, ignoreCase = true) || it.displayName.startsWith(query, ignoreCase = true)
            }
        }

    /**
     * The members of the cached chat that the user store holds; group tags are known only from
     * the server, so none come from here.
     */
    fun getChatMembers(cid: Long): ChatMembers =
        ChatMembers(userRepository.getCachedUsers(getChatMembersIds(cid).usersIds), emptyList())

    /**
     * Keeps the unsent text of the chat's composer on the server.
     */
    suspend fun saveDraft(chatId: Long, text: String): LoadResult<Unit> = suspendRequest({
        checked(apiClient.put("chats/$chatId/draft") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("draft", text) })
        })
        Unit
    })

    /**
     * The id of the chat whose parent entity is [parentId] of [type] (a thread's own chat): the cached
     * one, or else, for a thread (a read evicts its chat), the chat that the thread names; null when
     * neither is had.
     */
    suspend fun findChatIdByParentEntity(parentId: Long, type: co.quateto.core.model.ParentEntityType): Long? =
        chatCache.snapshot().values.firstOrNull { it.parentEntityType == type && it.parentEntityId == parentId }?.id
            ?: if (type == co.quateto.core.model.ParentEntityType.THREAD) threadRepository.byId(parentId, false).data?.chatId else null

    /**
     * The parent entity id of the chat (the thread of a thread's chat), cached or else fetched (a read evicts
     * it), or null when it cannot be had or has no parent.
     */
    suspend fun getParentEntityId(chatId: Long): Long? = getChat(chatId).data?.parentEntityId?.takeIf { it != -1L }
}
