/*
 * Keeps the list of discussion chats behind a list screen and switches between two modes on
 * isQueryLongEnough(). Without a long enough query, it starts from the cached chats, pages chats
 * from the "chats" endpoint and patches the list in place as push notifications arrive. With one,
 * it shows only message-search hits from "messages/search/chats", and notifications are ignored.
 * fetchInitial and fetchRemote hand ChatItems to SimpleDataSource, and mapToItems turns them into
 * DiscussionItem rows. The notification handlers change the shared items list inside operation
 * blocks and then call render. fetchChats fills chatCache, which fetchInitial reads on the next
 * start.
 */
package discussions.repository

import android.content.Context
import app.chat2.ChatRepository
import app.chat5.ChatItem
import app.di2.IdTokenStore
import app.di2.tokenId
import app.discussions.item.DiscussionItem
import app.items3.DecoratedItem
import app.repository2.SimpleDataSource
import app.user.UserRepository
import cache.LongKeyCache
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.Chats
import co.quateto.core.model.EventKey
import co.quateto.core.model.GroupTagEvent
import co.quateto.core.model.MemberEvent
import co.quateto.core.model.MemberKickMeEvent
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.MessageReadByAllEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.SubTypeChat
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import io.noties.markwon.Markwon
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class ChatsDataSource(
    parentJob: Job,
) : SimpleDataSource<ChatItem>(
    loadOnStart = true,
    observeNotifications = true,
    parentJob = parentJob,
) {
    private val userRepository by inject<UserRepository>()

    private val chatRepository by inject<ChatRepository>()

    private val onlineProvider by inject<OnlineProvider>()

    private val userSession by inject<IdTokenStore>()

    private val apiClient by inject<HttpClient>()

    private val context by inject<Context>()

    private val markwon by inject<Markwon>()

    /**
     * Keyed by chat id, because fetchChats stores its records with associateBy { it.id }.
     */
    private val chatCache by inject<LongKeyCache<Chat>>(named<Chat>())

    /**
     * The arguments are swapped, and false is less than true for Boolean, so favorited chats sort
     * before the rest.
     */
    private val favoritedFirstComparator = Comparator<Chat> { a, b ->
        b.favorited.compareTo(a.favorited)
    }

    /**
     * Within the same favorited group the chat with the newest lastMessageAt comes first.
     * compareValues ranks null lowest, so with the swapped arguments chats with no last message go
     * to the end.
     */
    private val chatComparator = Comparator<Chat> { a, b ->
        val result = favoritedFirstComparator.compare(a, b)
        if (result == 0) {
            compareValues(b.lastMessageAt, a.lastMessageAt)
        } else {
            result
        }
    }

    /**
     * During a search the list starts empty so that only remote results show. Otherwise the cache
     * is filtered to active, named discussions whose hidden flag is not true (null counts as
     * visible).
     */
    override suspend fun fetchInitial(): List<ChatItem> {
        return if (isQueryLongEnough()) {
            emptyList()
        } else {
            chatCache
                .snapshot()
                .values
                .filter { it.chatSubtype == SubTypeChat.DISCUSSION && it.name.isNotBlank() && it.isActive && it.hidden != true }
                .sortedWith(chatComparator)
                .map { chat ->
                    ChatItem(chat, pinned = false)
                }
        }
    }

    /**
     * The last DiscussionItem already shown acts as the paging cursor. A non-plain item means the
     * list is already into message-search hits, so paging continues from its lastMessageId.
     */
    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<ChatItem>> {
        val item = list.lastOrNull { it is DiscussionItem } as? DiscussionItem

        return if (item != null && !item.isPlainChat) {
            if (isQueryLongEnough()) {
                fetchMessages(item.lastMessageId)
            } else {
                // The query became too short while paging through message hits, so nothing more is
                // appended.
                LoadResult.Success(emptyList())
            }
        } else {
            val
                // A null cursor fetches the first page, because Ktor's parameter() leaves out null
                // values.
                result = fetchChats(item?.chat?.id)

            if (result is LoadResult.Success) {
                // A short page means the chats ran out, so during a search the first page of
                // message hits is appended. For example, with a threshold of 20 and 5 chats
                // returned, the 5 chats are followed by the message results. If the message search
                // fails, only its data, if any, is used and the chat result still counts as
                // success.
                if (result.payload.size < threshold && isQueryLongEnough()) {
                    val messageResult = fetchMessages(lastId = null)
                    LoadResult.Success(result.payload + (messageResult.data ?: emptyList()))
                } else {
                    result
                }
            } else {
                result
            }
        }
    }

    override fun onNotification(event: NotificationEvent) {
        // The list holds search results here, so live chat updates would mix non-matching chats
        // into it.
        if (isQueryLongEnough()) {
            return
        }

        when (event) {
            is MessageEvent -> {
                // Launched because fetchChat suspends. Only chats already in the list are
                // refreshed, so a message in a chat that is not loaded does not add that chat.
                listScope.launch {
                    if (event.key == EventKey.MESSAGE_CREATED || event.key == EventKey.MESSAGE_UPDATED) {
                        val chatId = event.payload.chatId

                        // items is read under the same mutex as other coroutines that change it.
                        val exists = mutex.withLock {
                            items
                                .any { it.chat.id == chatId }
                        }

                        if (exists) {
                            val result = chatRepository
                                .fetchChat(chatId)

                            if (result is LoadResult.Success) {
                                upsertChat(result.payload)
                            }
                        }
                    }
                }
            }

            is ChatEvent -> if (event.trackable.chatSubtype == SubTypeChat.DISCUSSION) {
                // An update for an inactive chat removes it, the same as a destroy event.
                when (event.key) {
                    EventKey.CHAT_UPDATE -> {
                        if (event.trackable.isActive) {
                            upsertChat(event.trackable)
                        } else {
                            deleteChat(event.trackable.id)
                        }
                    }

                    EventKey.CHAT_DESTROY -> {
                        deleteChat(event.trackable.id)
                    }

                    else -> {}
                }
            }

            is MemberEvent -> {
                // Only events about the current user matter: an invite inserts the chat carried in
                // event.context, and any other member key removes it.
                if (event.trackable.id == currentUserId()) {
                    if (event.key == EventKey.MEMBER_INVITE) {
                        upsertChat(event.context)
                    } else {
                        deleteChat(event.context.id)
                    }
                }
            }

            is MemberKickMeEvent -> {
                deleteChat(event.chatId)
            }

            is ChatReadEvent -> {
                // Only the current user's own read clears the unread badge.
                if (event.userId == currentUserId()) {
                    markChatAsRead(event.chatId)
                }
            }

            is MessageReadByAllEvent -> {
                if (event.userId == currentUserId()) {
                    markChatAsRead(event.chatId)
                }
            }

            is GroupTagEvent -> {
                // The user's tags are refreshed first, because the event only matters if the tag
                // belongs to the current user.
                listScope.launch {
                    val userInfo = userRepository
                        .refreshUsers()

                    val tagIds = userInfo.tagsIds()

                    if (tagIds.contains(event.trackable.id)) {
                        // An invite adds the tag's chat and any other group-tag key removes it.
                        if (event.key == EventKey.GROUP_TAG_INVITE) {
                            upsertChat(event.context)
                        } else {
                            deleteChat(event.context.id)
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * query is passed only during a search and is null otherwise.
     */
    override suspend fun mapToItems(list: List<ChatItem>): List<DecoratedItem<*>> {
        return DiscussionItem
            .createItems(
                list = list,
                userId = currentUserId(),
                query = query.value.takeIf { isQueryLongEnough() },
                context = context,
                onlineProvider = onlineProvider,
                markwon = markwon,
            )
    }

    /**
     * Only unreadMessagesCount is reset; the chat is copied and the item's pinned flag is kept.
     */
    private fun markChatAsRead(chatId: Long) = operation {
        val items = this@ChatsDataSource.items
        val index = items.indexOfFirst { it.chat.id == chatId }

        if (index != -1) {
            val original = items[index].chat
            val chat = original.copy(unreadMessagesCount = 0)
            items[index] = ChatItem(chat, items[index].pinned)
            render(this)
        }
    }

    /**
     * Inserts or moves a chat to where positionFor places it among the current items, always as an
     * unpinned item, and re-renders even when nothing moved.
     */
    private fun upsertChat(chat: Chat) = operation {
        val items = this@ChatsDataSource.items
        val index = items.indexOfFirst { it.chat.id == chat.id }
        // The target is worked out before any removal, so it counts the chat's own old slot.
        val newIndex = positionFor(chat)

        if (index == -1) {
            // The chat doesn't exist in the list.
            items.add(newIndex, ChatItem(chat, false))
        } else if (index != newIndex) {
            // The chat exists in the list but in the wrong position. Need to move it.
            items.removeAt(index)
            // After removal every later index shifts down by one. For example, with index 1 and
            // newIndex 4, the chat is reinserted at 3.
            items.add(if (newIndex > index) newIndex - 1 else newIndex, ChatItem(chat, false))
        } else if (index == newIndex) {
            items[index] = ChatItem(chat, false)
        }

        render(this)
    }

    /**
     * Renders only when a matching chat was actually removed.
     */
    private fun deleteChat(chatId: Long) = operation {
        val items = this@ChatsDataSource.items
        val index = items.indexOfFirst { it.chat.id == chatId }

        if (index != -1) {
            items.removeAt(index)
            render(this)
        }
    }

    /**
     * Finds the slot within the chat's own favorited group before the first item whose
     * lastMessageAt is older, then offsets it by the size of the favorited block. For example,
     * with 2 favorited items and a non-favorited chat newer than the second non-favorited item,
     * the group slot is 1 and the result is 3. A chat with no lastMessageAt goes to the end of its
     * group.
     */
    private fun positionFor(chat: Chat): Int {
        val favorited = chat.favorited
        val createdAt = chat.lastMessageAt
        val list = items.filter { it.chat.favorited == favorited }
        var position = list.indexOfFirst { chat ->
            createdAt != null && createdAt.isAfter(chat.chat.lastMessageAt)
        }

        if (position == -1) {
            position = list.size
        }

        // Position the favorited in front of the non-favorited.
        if (!favorited) {
            position += items.count { it.chat.favorited }
        }

        return position
    }

    /**
     * Loads one page of discussion chats after chatId, filtered by the current query, with
     * threshold as the page size.
     */
    private suspend fun fetchChats(chatId: Long?): LoadResult<List<ChatItem>> {
        return suspendRequest(
            {
                val response = apiClient.get {
                    url("chats")
                    parameter("type", "discussion")
                    parameter("chat_id", chatId)
                    parameter("query", query.value)
                    parameter("per", threshold)
                }

                // A non-2xx status is thrown rather than parsed as Chats, so the request resolves
                // as a failure.
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }

                response.body<Chats>()
            }
        ) {
            // Successful records are cached by id for fetchInitial.
            onSuccess { result ->
                chatCache
                    .putAll(result.payload.records.associateBy { it.id })
            }
        }.let { result ->
            when (result) {
                is LoadResult.Success ->
                    LoadResult.Success(
                        result.payload.records.map { ChatItem(it, false) },
                        result.code,
                        result.message?.takeIf { it.isNotBlank() },
                    )

                is LoadResult.Failure ->
                    LoadResult.Failure(
                        result.error,
                        result.data?.records?.map { ChatItem(it, false) },
                        result.apiErrors,
                        result.code,
                        result.message?.takeIf { it.isNotBlank() },
                    )

                is LoadResult.Loading ->
                    LoadResult.Loading(
                        result.data?.records?.map { ChatItem(it, false) },
                    )
            }
        }
    }

    /**
     * Loads message-search hits going earlier than lastId, where null means the first page. Each
     * hit is wrapped as a pinned ChatItem, and the page order is reversed in every result variant.
     */
    private suspend fun fetchMessages(lastId: Long?): LoadResult<List<ChatItem>> {
        return suspendRequest(
            {
                val response = apiClient.get {
                    url("messages/search/chats")
                    parameter("type", "discussion")
                    parameter("message_id", lastId)
                    parameter("query", query.value)
                    parameter("direction", "early")
                    parameter("per", threshold)
                }

                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }

                response.body<List<Chat>>()
            }
        ).let { result ->
            when (result) {
                is LoadResult.Success ->
                    LoadResult.Success(
                        result.payload.map { ChatItem(it, true) }.reversed(),
                        result.code,
                        result.message?.takeIf { it.isNotBlank() },
                    )

                is LoadResult.Failure ->
                    LoadResult.Failure(
                        result.error,
                        result.data?.map { ChatItem(it, true) }?.reversed(),
                        result.apiErrors,
                        result.code,
                        result.message?.takeIf { it.isNotBlank() },
                    )

                is LoadResult.Loading ->
                    LoadResult.Loading(
                        result.data?.map { ChatItem(it, true) }?.reversed(),
                    )
            }
        }
    }

    /**
     * The current user id comes from the id token store and is compared against event user ids.
     */
    private fun currentUserId(): Long {
        return userSession.tokenId()
    }
}
