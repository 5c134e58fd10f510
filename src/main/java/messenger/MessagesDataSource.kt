/*
 * Keeps a chat screen's message list. It pages messages from the server around a target message,
 * towards older ones and towards newer ones, and keeps the loaded rows in step with socket events
 * and local send states. Changes to the list run as operations of the ListDataSource base, such as
 * replace all, insert, replace a range, remove, or flag and span changes, through a Holder that
 * wraps the operation's scope. Loads go through runLoad with one of three lock contexts, and plain
 * reads go through queryItems. The list runs newest first: newer pages are inserted at index 0 and
 * older pages are appended at the end. Socket handlers find a message's contiguous rows, rebuild
 * them with MessageItemFactory, replace them and re-run insertUnreadMarker. Scroll requests and
 * the initial-load signal leave through actionFlow.
 */
package messenger

import android.content.Context
import app.carousel.ScrollToPositionRequest
import app.chat.MessageSender
import app.chat.SendState
import app.chat.SenderData
import app.chat2.ChatRepository
import app.chat2.MessageRepository
import app.chat3.ChatRowItem
import app.chat3.CommentCountItem
import app.chat3.MessageItemFactory.buildItemsForList as buildItems
import app.chat3.MessageItemFactory.buildItemsForList as buildItemsBefore
import app.chat3.MessageItemFactory.buildItems as buildItemsWithDefaults
import app.chat3.MessageItemFactory.dateHeaderFor as buildSeparator
import app.config.AppSettings
import app.coroutines.collectIn
import app.coroutines.launchLocked
import app.coroutines.launchTagged
import app.di2.tokenId
import io.noties.markwon.Markwon
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.message.items.DateItem
import app.chat3.ChatRowItem as ThreadItem
import app.navigation.RequestResult
import app.route.SocketClient
import app.task.MessageTask
import app.task.ThreadState
import app.task.eventTask
import app.task.asTask
import app.task.asTasks
import app.user.UserRepository
import chat.component.ThreadComponentApi
import chat.component.ThreadComponent
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.ExternalMessageEvent
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.MessageReadByAllEvent
import co.quateto.core.model.ReactionEvent
import co.quateto.core.model.ThreadEvent
import com.belbero.model.Direction
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.Reaction
import com.belbero.networking.LoadResult as NetworkResult
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import messenger.operation.MessageFlagOperation
import messenger.operation.MessageOperation
import messenger.operation.RemoveMessageOperation
import messenger.operation.SpanAdjuster
import org.joda.time.DateTime
import org.koin.core.component.inject
import app.di2.IdTokenStore
import app.chat3.MessageFlags
import app.chat3.MessageItemFactory
import app.chat.item.MessageReplyItem
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import app.event.ItemExtras

/**
 * The list is paged 30 items at a time and its coroutines run under parentJob. targetId seeds
 * TargetMessage, whose targetId loadInitial sends as the AROUND anchor. threadComponent's thread
 * id decides whether thread extras are built.
 */
class MessagesDataSource(
    parentJob: Job,
    params: ChatParameters,
    targetId: Long,
    private val threadComponent: ThreadComponentApi,
) : ListDataSource<DecoratedItem<*>>(
    pageSize = 30,
    job = parentJob
) {
    private val chatParameters: ChatParameters = params

    /**
     * Koin's inject() resolves each dependency lazily, on first access, not at construction.
     */
    private val messageRepository: MessageRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val context: Context by inject()
    private val userRepository: UserRepository by inject()
    private val settings: AppSettings by inject()
    private val socketClient: SocketClient by inject()
    private val messageSender: MessageSender by inject()
    private val markwon: Markwon by inject()

    /**
     * TargetMessage's action lambda emits into actionFlow, so its scroll requests reach screens
     * through the same flow as every other request.
     */
    private val targetMessage = TargetMessage(targetId) { action -> actionFlow.emit(action) }

    /**
     * Only updateLastMessages uses this mutex, through launchLocked.
     */
    private val loadMutex = Mutex()

    /**
     * Each page loaded here is sorted with this before items are built. Example: two messages with
     * equal createdAt and ids 7 and 5 come out as 5, then 7.
     */
    private val messageComparator: Comparator<Message> = compareBy<Message> { it.createdAt }.thenBy { it.id }

    /**
     * Created with no replay and no buffer. An action emitted while nothing collects is lost, and
     * emit suspends until the active collectors take it.
     */
    val actionFlow = MutableSharedFlow<RequestResult>()

    /** The name the screens use for [actionFlow]. */
    val actions get() = actionFlow

    init {
        // Each event is tested against every handled type in turn. Every event, handled or not, is
        // also passed to the thread component.
        socketClient.listenOn(scope) { event ->
            if (event is MessageEvent) {
                handleMessageEvent(event)
                // This runs for any chat id, not only this list's chats, because thread rows here
                // can show counts of other chats. The check against chatIds happens only inside
                // handleMessageEvent.
                maybeUpdateThreadChat(event.payload.chatId)
            }
            if (event is ReactionEvent) {
                handleSocketReactionEvent(event)
            }
            if (event is ChatReadEvent) {
                handleSocketReadEvent(event)
            }
            if (event is MessageReadByAllEvent) {
                handleSocketReadAllEvent(event)
            }
            if (event is ThreadEvent) {
                addThreadToMessage(event)
            }
            if (event is ExternalMessageEvent) {
                maybeUpdateExternalMessage(event)
            }
            // Launched separately, so the thread component's work doesn't run inside the listener
            // callback.
            scope.launch { threadComponent.onNotification(event) }
        }

        // flatMapLatest drops the subscription for the old set of chat ids whenever the set
        // changes and subscribes to the new one. Each emitted send state becomes a list operation
        // in handleSenderData.
        params.chatIds
            .flatMapLatest { chatIds -> messageSender.subscribe(chatIds) }
            .collectIn(scope) { senderData -> handleSenderData(senderData) }
    }

    /**
     * Shows the newest messages. If the newest page is already loaded it only scrolls. Otherwise
     * it fetches that page and swaps it in for the whole list, keeping the rows of failed sends on
     * top.
     */
    fun jumpToBottom() {
        scope.launch {
            // The newest page is already loaded: only scroll down.
            if (loadState.isBeginReached) {
                // Position 0 is the newest row, because the list runs newest first.
                actionFlow.emit(ScrollToPositionRequest(0, 1))
                return@launch
            }

            // No direction or anchor is passed: this is the same call updateLastMessages makes
            // when no real message is shown. A failed request leaves the list as it is.
            val result = messageRepository.messageService().messages(chatParameters, perPage = pageSize)

            if (result is NetworkResult.Success) {
                launchOperation { holder ->
                    val items = createMessageItems(result.data.sortedWith(messageComparator))
                    // Messages that failed to send (flag 32 on their first row) are on no server
                    // page: their rows stay on top, to be sent again.
                    val failed = holder.items.filter { it is ChatRowItem && MessageFlags.hasFlag(it.flags, 32) }
                        .map { (it as ChatRowItem).getTask().message.uuid }
                    // The second pass keeps every row of a failed message, not only its flagged
                    // first row. Example: failed message A has 3 rows and only the first is
                    // flagged; its uuid is collected, and all 3 rows survive the replaceAll.
                    val unsent = holder.items.filter { it is ChatRowItem && it.getTask().message.uuid in failed }
                    // The unsent rows go in front of the page, at the newest end of the list.
                    holder.dispatch(Operation.replaceAll(unsent + items))
                    actionFlow.emit(ScrollToPositionRequest(0, 1))
                }
            }
        }
    }

    /**
     * If a row of the message is loaded, this only scrolls to it. If not, the message is recorded
     * as the target with placeholder -1 and the list is restarted, so loadInitial fetches the
     * AROUND page for it.
     */
    fun jumpToMessage(messageId: Long) {
        launchOperation { holder ->
            val items = holder.items

            val currentTargetPosition = items.indexOfFirst { it is ChatRowItem && it.getTask().message.id == messageId }

            // The target is set inside the operation, so the index it records matches the list at
            // that moment.
            targetMessage.setTarget(id = messageId, placeholderIndex = currentTargetPosition)

            if (currentTargetPosition == -1) {
                invalidate()
            } else {
                targetMessage.scroll(holder.items, false)
            }
        }
    }

    /**
     * With no target set, the aligned last-read message becomes the target, which is -1 for chats
     * that aren't PlainChat. A successful page replaces the whole list, is marked by
     * insertUnreadMarker, is scrolled to the target and is announced with InitialLoadDone.
     */
    fun loadInitial(): Job = runLoad(initialLoad) { loader ->
        if (!targetMessage.hasTarget()) {
            targetMessage.setTarget(alignedLastReadMessageId(), true)
        }

        val result = messageRepository.messageService().messages(chatParameters, Direction.AROUND, targetMessage.targetId, pageSize)

        if (result is NetworkResult.Success) {
            val items = createMessageItems(result.data.sortedWith(messageComparator))
            loader.dispatch(Operation.replaceAll(items))
            insertUnreadMarker(loader, items)
            targetMessage.scroll(loader.items)
            actionFlow.emit(InitialLoadDone())
        }

        // Only a successful full page says more may follow. With pageSize 30, a page of 30
        // messages gives true; a page of 29 or a failed request gives false.
        loader.complete { result is NetworkResult.Success && result.data.size >= pageSize }
    }

    /**
     * Loads older messages, anchored on the last ChatRowItem, which is the oldest loaded row in
     * the newest-first list. With no row loaded, no request is made and the end is reported as
     * reached.
     */
    fun loadEnd(): Job = runLoad(endLoad) { loader ->
        val last = loader.items.lastOrNull { it is ChatRowItem } as? ChatRowItem

        if (last == null) {
            loader.complete { false }
            return@runLoad
        }

        val result = messageRepository.messageService().messages(chatParameters, Direction.EARLY, last.getTask().message.id, pageSize)

        if (result is NetworkResult.Success) {
            val tasks = createTasks(result.data.sortedWith(messageComparator))
            val items = buildItems(context, markwon, tasks, tokenId(settings.getProfile()), chatParameters, alignedLastReadMessageId())

            // The shown list and the page are passed so that the shown list's earliest date item
            // can be dropped when the page starts on that same day. The removal is dispatched
            // before the page is appended, so its index still matches the list.
            val separator = dispatchDateSeparator(loader.items, items)
            if (separator != null) {
                loader.dispatch(separator)
            }

            // Inserts at index count while replacing zero items, which appends the page after the
            // last row.
            loader.dispatch(Operation.replaceRange(items, loader.count, 0))
            insertUnreadMarker(loader, items)
        }

        loader.complete { result is NetworkResult.Success && result.data.size >= pageSize }
    }

    /**
     * Loads newer messages, anchored on the first row with a real id; rows with id -1 are skipped
     * as anchors. next is the very first row's task, whatever its id, and is handed to the builder
     * as the neighbour below the new page.
     */
    fun loadBegin(): Job = runLoad(beginLoad) { loader ->
        val first = loader.items.firstOrNull { it is ChatRowItem && it.getTask().message.id != -1L } as? ChatRowItem
        val next = (loader.items.firstOrNull() as? ChatRowItem)?.getTask()

        if (first == null) {
            loader.complete { false }
            return@runLoad
        }

        val result = messageRepository.messageService().messages(chatParameters, Direction.LATER, first.getTask().message.id, pageSize)

        if (result is NetworkResult.Success) {
            val tasks = createTasks(result.data.sortedWith(messageComparator))
            val items = buildItemsBefore(context, markwon, tasks, tokenId(settings.getProfile()), chatParameters, alignedLastReadMessageId(), next)

            // Items in front of the first real message are replaced by the loaded page.
            val index = loader.items.indexOf(first as DecoratedItem<*>)
            // Example: the list is [unsent, unsent, message 50, ...]. The first real message sits
            // at index 2, so replaceRange(items, 0, 2) puts the page in place of the two unsent
            // rows. At index 0 the page is simply inserted.
            loader.dispatch(if (index <= 0) Operation.insert(items, 0) else Operation.replaceRange(items, 0, index))
            insertUnreadMarker(loader, items)
        }

        // After this block, runLoad turns a false result here into isBeginReached = true.
        loader.complete { result is NetworkResult.Success && result.data.size >= pageSize }
    }

    /**
     * Only the first row of the message is looked up. RemoveMessageOperation is handed a builder
     * that turns a task and its neighbour task into rows, with next passed as
     * unreadMessagePrevious.
     */
    fun deleteMessage(messageId: Long) = launchOperation { holder ->
        val message = holder.items.firstOrNull { it is ChatRowItem && it.getTask().message.id == messageId } as? ChatRowItem

        if (message != null) {
            holder.dispatch(
                RemoveMessageOperation(
                    message.getTask(),
                    chatParameters,
                    tokenId(settings.getProfile())
                ) { task, next ->
                    buildItems(context, markwon, task, tokenId(settings.getProfile()), chatParameters, unreadMessagePrevious = next)
                }
            )
        }
    }

    /**
     * Fetches the message again, then looks its row up once more inside the operation, because the
     * list may have changed during the request. If the message is no longer shown, nothing
     * changes.
     */
    private fun updateMessage(messageId: Long) = scope.launchTagged("updateMessage:$messageId") {
        val result = messageRepository.fetchMessage(messageId)

        if (result is NetworkResult.Success) {
            launchOperation { holder ->
                val item = holder.items.firstOrNull { it is ChatRowItem && it.getTask().message.id == messageId } as? ChatRowItem
                    ?: return@launchOperation
                val task = item.getTask().copy(message = result.data)
                val items = buildItemsWithDefaults(context, markwon, task, chatParameters, tokenId(settings.getProfile()))
                // The number of rows the message has now is the count of rows replaced. Example: a
                // message shown as 3 rows has those 3 swapped for the rebuilt list, however long
                // it is.
                holder.dispatch(Operation.replace(items, item as DecoratedItem<*>, holder.items.count { it is ChatRowItem && it.getTask().message.id == messageId }))
                // The author of the refreshed message is reloaded and pushed into its rows.
                maybeUpdateParentMessage(result.data)
            }
        }
    }

    /**
     * lastId is the id of the first row with an id above 0, which is the newest real message. It
     * is -1 when no such row exists.
     */
    private fun updateLastMessages(messageId: Long) = scope.launchLocked(loadMutex) {
        val lastId = queryItems { holder ->
            (holder.items.firstOrNull { it is ChatRowItem && it.getTask().message.id > 0L } as? ChatRowItem)?.getTask()?.message?.id ?: -1L
        }

        // Nothing is loaded when the list already shows the new id. With no real message shown,
        // the newest page is loaded instead.
        // Example: the newest shown id is 100 and an event reports 103, so messages later than 100
        // are loaded and inserted at index 0.
        if (lastId >= messageId) return@launchLocked

        // Below 1 means no real message is loaded, so the unanchored newest page is fetched.
        // Otherwise only messages later than lastId are fetched, with no perPage given.
        val result = if (lastId < 1L) {
            messageRepository.messageService().messages(chatParameters, perPage = pageSize)
        } else {
            messageRepository.messageService().messages(chatParameters, Direction.LATER, lastId)
        }

        // An empty or failed result changes nothing.
        if (result is NetworkResult.Success && result.data.isNotEmpty()) {
            launchOperation { holder ->
                // Own messages the list still shows as unsent copies (id -1) take their stored form
                // in the copy's place, as a sent message, instead of showing twice.
                val stored = result.data.filter { message ->
                    holder.items.any { it is ChatRowItem && it.getTask().message.id == -1L && it.getTask().message.isSame(message) }
                }
                // Each matched message goes through the same MessageOperation path as a SENT send
                // state, so its rows also get the date separator that path adds.
                createTasks(stored).forEach { sendMessageItem(holder, it, SendState.SENT) }
                // The matched messages are removed before sorting, so each new message is built
                // once, either as a replaced copy or as a fresh row.
                val tasks = createTasks((result.data - stored.toSet()).sortedWith(messageComparator))
                // The current top row's task becomes the neighbour below the inserted page.
                val next = (holder.items.firstOrNull { it is ChatRowItem } as? ChatRowItem)?.getTask()
                val items = buildItemsBefore(context, markwon, tasks, tokenId(settings.getProfile()), chatParameters, alignedLastReadMessageId(), next)
                holder.dispatch(Operation.insert(items, 0))
                insertUnreadMarker(holder, items)
            }
        }
    }

    // Thread chats are refreshed only outside of a thread screen.
    private fun maybeUpdateThreadChat(chatId: Long) {
        // A thread id above 0 returns at once; any other value goes on.
        if (threadComponent.getThreadId() > 0L) return

        scope.launchTagged("updateThread:$chatId", cancelIfActive = false) {
            // The shown check runs before any request, so a chat with no thread row here costs no
            // network call.
            val shown = queryItems { holder ->
                holder.items.any { it is ThreadItem && it.getTask().threadTask?.chatId == chatId }
            }

            if (!shown) return@launchTagged

            val result = chatRepository.getChat(chatId)

            if (result is NetworkResult.Success) {
                launchOperation { holder ->
                    val chat = result.data
                    // threadData is a state flow and is changed in place. No list operation is
                    // dispatched, and every thread row pointing at that chat gets the new counts.
                    holder.items.filterIsInstance<ThreadItem>()
                        .mapNotNull { it.getTask().threadTask }
                        .filter { it.chatId == chat.id }
                        .forEach { thread ->
                            thread.threadData.update { it.copy(messagesCount = chat.messagesCount, unreadMessagesCount = chat.unreadMessagesCount) }
                        }
                }
            }
        }
    }

    /**
     * Loads the author of the message and emits it to the userTask of every shown row of that
     * message. It skips the request when no row of the message is shown.
     */
    private fun maybeUpdateParentMessage(message: Message) = scope.launchTagged("updateParentMessage:${message.id}") {
        val shown = queryItems { holder ->
            holder.items.any { it is ChatRowItem && it.getTask().message.id == message.id }
        }

        if (!shown) return@launchTagged

        val result = userRepository.fetchUserOrLoad(message.userId)

        if (result is NetworkResult.Success) {
            launchOperation { holder ->
                holder.items.filterIsInstance<ChatRowItem>()
                    .filter { it.getTask().message.id == message.id }
                    .forEach { it.getTask().userTask.emitUser(result.data) }
            }
        }
    }

    /**
     * The event content is built outside any operation, from the task read a moment before. The
     * row is then looked up again, and the rows are rebuilt only if it is still there and the
     * content is not null.
     */
    private fun maybeUpdateExternalMessage(event: ExternalMessageEvent) = scope.launch {
        val task = queryItems { holder ->
            (holder.items.firstOrNull { it is ChatRowItem && it.getTask().message.id == event.messageId } as? ChatRowItem)?.getTask()
        } ?: return@launch

        val content = task.message.eventTask(getKoin(), chatParameters)

        if (content != null) {
            launchOperation { holder ->
                val item = holder.items.firstOrNull { it is ChatRowItem && it.getTask().message.id == event.messageId } as? ChatRowItem
                    ?: return@launchOperation
                val items = buildItemsWithDefaults(context, markwon, item.getTask().copy(eventTask = content), chatParameters, tokenId(settings.getProfile()))
                holder.dispatch(Operation.replace(items, item as DecoratedItem<*>, holder.items.count { it is ChatRowItem && it.getTask().message.id == event.messageId }))
            }
        }
    }

    /**
     * Only the first thread row of the chat has its unread count cleared.
     */
    private fun evictTagged(list: List<DecoratedItem<*>>, chatId: Long) {
        val item = list.firstOrNull { it is ThreadItem && it.getTask().threadTask?.chatId == chatId } as? ThreadItem

        item?.getTask()?.threadTask?.threadData?.update { it.copy(unreadMessagesCount = 0) }
    }

    /**
     * Each send state coming from messageSender becomes one MessageOperation on the list.
     */
    private fun handleSenderData(senderData: SenderData) = launchOperation { holder ->
       sendMessageItem(
           holder,
           senderData.task,
           senderData.state
       )
    }

    /**
     * The operation calls the builder with the row's neighbour task. The state picks the flags
     * passed to the builder: EXTERNAL_ERROR, ERROR and SENDING each have their own value, and
     * every other state gets 0. Only SENT adds a date separator built against next.
     */
    private suspend fun sendMessageItem(holder: ListDataSource.Holder<DecoratedItem<*>>, task: MessageTask, state: SendState) {
        holder.dispatch(
            MessageOperation(task, state, chatParameters, tokenId(settings.getProfile())) { next ->
                val flags = when (state) {
                    SendState.EXTERNAL_ERROR -> 65568
                    SendState.ERROR -> 32
                    SendState.SENDING -> 2
                    else -> 0
                }

                buildItemsWithDefaults(context, markwon, task, chatParameters, tokenId(settings.getProfile()), next, flags) +
                    listOfNotNull(if (state == SendState.SENT) buildSeparator(task, next) else null)
            }
        )
    }

    /**
     * Waits for the first value of the repository's flow, and maps null to -1. Chats that aren't
     * PlainChat get -1 without a lookup.
     */
    private suspend fun alignedLastReadMessageId(): Long {
        if (chatParameters !is ChatParameters.PlainChat) return -1

        return messageRepository.alignedLastReadMessageId(chatParameters.chatId).first() ?: -1L
    }

    /**
     * The last argument is true only when the thread id is exactly -1.
     */
    private suspend fun createTasks(messages: List<Message>): List<MessageTask> =
        messages.asTasks(scope, getKoin(), chatParameters, threadComponent.getThreadId() == -1L)

    /**
     * Builds the rows of one page. In a thread whose page is shorter than a full page, the comment
     * counter and the parent message's rows are added too, and the page's rows are then inserted
     * in front of them.
     */
    private suspend fun createMessageItems(messages: List<Message>): List<DecoratedItem<*>> {
        val sb = ArrayList<DecoratedItem<*>>()

        val t = tokenId(settings.getProfile())

        val q = alignedLastReadMessageId()

        // A short thread page also shows the comment counter and the parent message.
        if (chatParameters is ChatParameters.PlainChat && threadComponent.getThreadId() > 0L && messages.size < pageSize) {
            // The chat and the parent message are fetched in parallel. If either fetch fails,
            // neither the counter nor the parent is added.
            val threadChat = scope.async {
                (chatRepository.getChat(chatParameters.chatId) as? NetworkResult.Success)?.data
            }
            val parentMessage = scope.async {
                (messageRepository.fetchMessage(threadComponent.getParentMessageId()) as? NetworkResult.Success)?.data
            }

            val chat = threadChat.await()
            val message = parentMessage.await()

            if (chat != null && message != null) {
                sb.add(CommentCountItem(chat.messagesCount))

                val task = message.asTask(
                    scope,
                    getKoin(),
                    ChatParameters.PlainChat(message.chatId),
                    threadComponent.getThreadId() == -1L
                )

                sb.addAll(buildItemsWithDefaults(context, markwon, task, chatParameters, t, forcedFlags = 2048))
            }
        }

        // Index 0 places the messages before the counter and parent. Example: a thread page of 12
        // messages with pageSize 30 yields the 12 messages' rows, then the counter, then the
        // parent's rows, at the oldest end.
        sb.addAll(
            0,
            buildItems(
                context,
                markwon,
                createTasks(messages),
                t,
                chatParameters,
                q,
            )
        )

        return sb
    }

    /**
     * Events for chats outside the current chatIds value are ignored, as are keys other than
     * created, updated and deleted.
     */
    private fun handleMessageEvent(event: MessageEvent) {
        if (event.payload.chatId in chatParameters.chatIds.value) {
            when (event.key) {
                EventKey.MESSAGE_CREATED -> updateLastMessages(event.payload.messageId)
                EventKey.MESSAGE_UPDATED -> updateMessage(event.payload.messageId)
                EventKey.MESSAGE_DELETED -> deleteMessage(event.payload.messageId)
                else -> {}
            }
        }
    }

    /**
     * Applies a reaction event to the message's reaction list and rebuilds that message's rows. A
     * message with no loaded row is ignored.
     */
    private fun handleSocketReactionEvent(event: ReactionEvent) = launchOperation { holder ->
        val messageId = event.trackable.messageId
        val items = holder.items

        // Items of one message follow each other in the list.
        val reactionTask = ArrayList<DecoratedItem<*>>()
        var searching = true
        for (item in items) {
            if (item is ChatRowItem && item.getTask().message.id == messageId) {
                reactionTask.add(item)
                searching = false
                continue
            }
            if (!searching) break
        }

        if (reactionTask.isEmpty()) return@launchOperation

        val task = (reactionTask.first() as ChatRowItem).getTask()
        val reactions = task.message.reactions.toMutableList()

        when (event.key) {
            EventKey.REACTION_CREATE -> {
                // The new reaction gets the device's current time, not a time from the event.
                reactions.add(Reaction(event.trackable.userId, DateTime.now(), event.trackable.code))
            }
            EventKey.REACTION_DESTROY -> {
                // Only the first reaction with the same user and code is removed. If there is
                // none, the list stays unchanged and the rows are still rebuilt.
                val deletion = reactions.indexOfFirst { it.userId == event.trackable.userId && it.code == event.trackable.code }

                if (deletion != -1) {
                    reactions.removeAt(deletion)
                }
            }
            else -> {}
        }

        val reactionTaskUpdate = task.copy(message = task.message.copy(reactions = reactions))

        val merged = buildItemsWithDefaults(
            context,
            markwon,
            reactionTaskUpdate,
            chatParameters,
            tokenId(settings.getProfile()),
            (items.getOrNull(items.indexOf(reactionTask.last()) + 1) as? ChatRowItem)?.getTask()
        )

        // The message's old rows are replaced one-for-the-run by the rebuilt rows. Example: 2 old
        // rows are swapped for whatever the rebuilt list holds.
        val operation = Operation.replace(merged, reactionTask.first(), reactionTask.size)

        holder.dispatch(operation)

        insertUnreadMarker(holder, merged)
    }

    /**
     * A read by another user in this plain chat flags the list through MessageFlagOperation. A
     * read by the signed-in user clears the unread count of that chat's thread row instead.
     */
    private fun handleSocketReadEvent(event: ChatReadEvent) = launchOperation { holder ->
        val myId = tokenId(settings.getProfile())

        if (chatParameters is ChatParameters.PlainChat && event.chatId == chatParameters.chatId && event.userId != myId) {
            holder.dispatch(MessageFlagOperation(8))
        }

        if (event.userId == myId) {
            evictTagged(holder.items, event.chatId)
        }
    }

    /**
     * Unlike the read event, the flag is applied whoever triggered it. The thread row is cleared
     * only for the signed-in user.
     */
    private fun handleSocketReadAllEvent(event: MessageReadByAllEvent) = launchOperation { holder ->
        if (chatParameters is ChatParameters.PlainChat && event.chatId == chatParameters.chatId) {
            holder.dispatch(MessageFlagOperation(16))
        }

        if (event.userId == tokenId(settings.getProfile())) {
            evictTagged(holder.items, event.chatId)
        }
    }

    /**
     * Attaches a new thread to its parent message by setting both the message's threadId and a
     * fresh ThreadState from the event's thread chat counts, then rebuilds the message's rows the
     * same way reactions do.
     */
    private fun addThreadToMessage(event: ThreadEvent) = launchOperation { holder ->
        val messageId = event.thread.messageId
        val items = holder.items

        // Items of one message follow each other in the list.
        val task = ArrayList<DecoratedItem<*>>()
        var searching = true
        for (item in items) {
            if (item is ChatRowItem && item.getTask().message.id == messageId) {
                task.add(item)
                searching = false
                continue
            }
            if (!searching) break
        }

        if (task.isEmpty()) return@launchOperation

        val taskUpdate = (task.first() as ChatRowItem).getTask()

        val newTask = taskUpdate.copy(
            message = taskUpdate.message.copy(threadId = event.thread.id),
            threadTask = ThreadState(event.thread.id, event.threadChat.id, event.threadChat.messagesCount, event.threadChat.unreadMessagesCount)
        )

        val merged = buildItemsWithDefaults(
            context,
            markwon,
            newTask,
            chatParameters,
            tokenId(settings.getProfile()),
            (items.getOrNull(items.indexOf(task.last()) + 1) as? ChatRowItem)?.getTask()
        )

        val operation = Operation.replace(merged, task.first(), task.size)

        holder.dispatch(operation)

        insertUnreadMarker(holder, merged)
    }

    /**
     * The call site passes the shown items as new and the loaded page as existing. The earliest
     * date item of the shown list is removed when it falls on the same day as the latest
     * date item of the page, so one day gets only one date item.
     */
    private fun dispatchDateSeparator(new: List<DecoratedItem<*>>, existing: List<DecoratedItem<*>>) : Operation<DecoratedItem<*>>? {
        // Dates are compared by year and day of year, not by time. Example: the shown list's
        // earliest date item is day 120 and the page's latest is day 120 of the same year, so the
        // shown one is removed; day 119 keeps both.
        val newLast = new.filterIsInstance<DateItem>().minByOrNull { it.date }
        val last = existing.filterIsInstance<DateItem>().maxByOrNull { it.date }

        if (newLast != null) {
            val lastDay = last != null && last.date.year == newLast.date.year && last.date.dayOfYear == newLast.date.dayOfYear

            if (lastDay) {
                return Operation.remove(new.indexOf(newLast))
            }
        }

        return null
    }

    /**
     * Adds one adjustment that starts at the first new item's index in the list and spans the new
     * items' count. Nothing is dispatched when no items were passed.
     */
    private suspend fun insertUnreadMarker(holder: ListDataSource.Holder<DecoratedItem<*>>, unread: List<DecoratedItem<*>>) {
        val adapter = SpanAdjuster(chatParameters, tokenId(settings.getProfile()))
        val items = holder.items

        if (unread.isNotEmpty()) {
            adapter.addAdjustment(items.indexOf(unread.first()), unread.size, true)
        }

        if (!adapter.isEmpty()) {
            holder.dispatch(adapter)
        }
    }


    /**
     * Works on an ItemScope directly: it appends its replace operation to the scope and wraps the
     * scope in a Holder for the unread marker. The message's eventTask is set to extras.
     */
    private suspend fun handleEventTaskEvent(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        event: ExternalMessageEvent,
        extras: ItemExtras
    ) {
        // Only the first contiguous run of rows belonging to the message is taken.
        val existing = ArrayList<DecoratedItem<*>>()
        var searching = true
        for (item in scope.items) {
            if (item is ChatRowItem && item.task.message.id == event.messageId) {
                existing.add(item)
                searching = false
                continue
            }
            if (!searching) break
        }
        if (existing.isEmpty()) return

        val task = (existing.first() as ChatRowItem).task
        val updatedItems = MessageItemFactory.buildItems(
            context = context,
            markwon = markwon,
            messageTask = task.copy(eventTask = extras),
            chatParameters = chatParameters,
            chatTime = tokenId(settings.getProfile()),
            previousMessage = (scope.items.getOrNull(scope.items.indexOf(existing.last()) + 1) as? ChatRowItem)?.task
        )
        scope.append(
            Operation.replace(
                items = updatedItems,
                existing = existing.first(),
                previousPosition = existing.size
            )
        )
        insertUnreadMarker(ListDataSource.Holder(scope), updatedItems)
    }

    /**
     * Returns the task of the first row of the message, or null when no row of it is loaded.
     */
    private fun findMessageTask(scope: ListDataSource.ItemScope<DecoratedItem<*>>, messageId: Long): MessageTask? {
        return scope.items.firstOrNull { it is ChatRowItem && it.task.message.id == messageId }?.let {
            (it as ChatRowItem).task
        }
    }

    /**
     * True when any reply row quotes the message as its parent.
     */
    private fun hasReply(scope: ListDataSource.ItemScope<DecoratedItem<*>>, message: Message): Boolean {
        return scope.items.any { it is MessageReplyItem && it.parentMessageTask.parentId == message.id }
    }

    /**
     * The parent view is built once from the message and the loaded user. It is then handed to
     * every reply row whose parentId matches.
     */
    private suspend fun updateParentReplies(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        message: Message,
        result: LoadResult.Success<User>
    ) {
        val parent = message.asParentMessage(result.payload)
        for (item in scope.items.asSequence().filterIsInstance<MessageReplyItem>()) {
            if (item.parentMessageTask.parentId == message.id) {
                item.parentMessageTask.handle(parent)
            }
        }
    }

    /**
     * Replaces the whole list with the sorted page, marks it, and asks for a scroll to the newest
     * row.
     */
    private suspend fun handleNewMessages(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        result: LoadResult.Success<List<Message>>
    ) {
        // Sorting with messageComparator comes before item building, so the reset list follows that
        // order and not the payload's.
        val messages = result.payload.sortedWith(messageComparator)
        val items = createMessageItems(messages)
        scope.append(Operation.replaceAll(items))
        insertUnreadMarker(ListDataSource.Holder(scope), items)
        actionFlow.emit(ScrollToPositionRequest(position = 0, offset = 1))
    }

    /**
     * Even when no row of the message is loaded, replies quoting it still get its new text and
     * author.
     */
    private suspend fun handleMessageUpdate(
        scope: ListDataSource.ItemScope<DecoratedItem<*>>,
        messageId: Long,
        result: LoadResult.Success<Message>
    ) {
        // Only the first contiguous run of rows belonging to the message is taken.
        val existing = ArrayList<DecoratedItem<*>>()
        var searching = true
        for (item in scope.items) {
            if (item is ChatRowItem && item.task.message.id == messageId) {
                existing.add(item)
                searching = false
                continue
            }
            if (!searching) break
        }
        if (existing.isEmpty()) {
            sendParentResult(result.payload)
            return
        }

        val task = (existing.first() as ChatRowItem).task
        // The neighbour is the row after the message's run, as in the socket handlers.
        val updatedItems = MessageItemFactory.buildItems(
            context = context,
            markwon = markwon,
            messageTask = task.copy(message = result.payload),
            chatParameters = chatParameters,
            chatTime = tokenId(settings.getProfile()),
            previousMessage = (scope.items.getOrNull(scope.items.indexOf(existing.last()) + 1) as? ChatRowItem)?.task
        )
        scope.append(
            Operation.replace(
                items = updatedItems,
                existing = existing.first(),
                previousPosition = existing.size
            )
        )
        insertUnreadMarker(ListDataSource.Holder(scope), updatedItems)
        sendParentResult(result.payload)
    }

    // -- HELPERS --------------------------------------------------------------------------------------------------------

    // Check that never reports a reached end.
    private val alwaysFalse: (List<DecoratedItem<*>>, List<DecoratedItem<*>>) -> Boolean =
        { before, after -> false }

    // True when the loaded page holds at least a full page of messages.
    private fun fullPageCheck(
        result: LoadResult<List<Message>>
    ): (List<DecoratedItem<*>>, List<DecoratedItem<*>>) -> Boolean =
        { _, _ -> (result.data ?: emptyList()).size >= pageSize }

    // -- LIST SOURCE NAMES ----------------------------------------------------------------------------------------------

    /**
     * The three loads as ListDataSource runs them: the first page (around the target), the next
     * page towards older messages and the previous one towards newer messages.
     */
    override fun loadItems(): Job = loadInitial()

    /**
     * The base's next page is the page of older messages here, and its previous page is the page
     * of newer messages.
     */
    override fun loadNext(): Job = loadEnd()

    override fun loadPrevious(): Job = loadBegin()

    /**
     * All launches here run in the base's list scope.
     */
    private val scope get() = listScope

    /**
     * The three lock contexts are created on first use. runLoad compares the passed context with
     * them by equality to tell which load ran.
     */
    private val initialLoad by lazy { createLockAllContext() }
    private val endLoad by lazy { createLockForwardContext() }
    private val beginLoad by lazy { createLockBackwardContext() }

    /**
     * Whether the newest messages are loaded: set when a load towards newer messages comes back
     * short, cleared when the list is loaded again around a target.
     */
    private val loadState = LoadState()

    /**
     * Starts as false, so jumpToBottom fetches until a newer-side load comes back short.
     */
    private class LoadState(var isBeginReached: Boolean = false)

    /**
     * A load of the list: [block] gets the list's holder; its `complete` tells whether more pages
     * are expected in that direction.
     */
    private fun runLoad(context: CoroutineContext, block: suspend (ListDataSource.Holder<DecoratedItem<*>>) -> Unit): Job =
        loadOperation(context) {
            // A fresh Holder wraps the load's scope, and block reports through its complete call.
            val holder = ListDataSource.Holder(this)
            block(holder)
            // completed == false also treats a null value as not reached. Example: loadBegin gets
            // 12 of 30 messages, complete gets false, and isBeginReached becomes true.
            if (context == beginLoad) loadState.isBeginReached = holder.completed == false
            // Reset after every initial load, even a short one.
            if (context == initialLoad) loadState.isBeginReached = false
        }

    /**
     * Each operation gets a new Holder around its own scope.
     */
    private fun launchOperation(block: suspend (ListDataSource.Holder<DecoratedItem<*>>) -> Unit): Job =
        operation { block(ListDataSource.Holder(this)) }

    /**
     * Reads the list inside a resultingOperation and returns the block's value.
     */
    private suspend fun <T> queryItems(block: suspend (ListDataSource.Holder<DecoratedItem<*>>) -> T): T =
        resultingOperation { block(ListDataSource.Holder(it)) }

    /** Loads the list again from the first page, around the current target. */
    private fun invalidate() = stop()

    /**
     * Shorthand for the row's task.
     */
    private fun ChatRowItem.getTask(): MessageTask = task

    /** The signed-in user's token store (read at once, unlike the profile store): whose messages are one's own. */
    private fun AppSettings.getProfile(): IdTokenStore = settingsService

    /**
     * Reads the token store's id on each call.
     */
    private fun tokenId(store: IdTokenStore): Long = store.tokenId()

    /**
     * The component's threadId as it stands now; it is not cached.
     */
    private fun ThreadComponentApi.getThreadId(): Long = threadId

    /** The id of the message the shown thread hangs on; -1 outside a thread. */
    private suspend fun ThreadComponentApi.getParentMessageId(): Long =
        (this as? ThreadComponent)?.threadResult?.await()?.data?.messageId ?: -1L

    /**
     * The replies quoting [message] get its new text and author; the author is loaded first, and
     * the replies are changed in an operation of their own.
     */
    private suspend fun sendParentResult(message: Message) {
        // The author is loaded first. On a failed load the replies stay unchanged.
        val result = userRepository.fetchUserOrLoad(message.userId)
        if (result is LoadResult.Success) {
            // The replies are changed in an operation of their own, run on that operation's scope.
            operation { updateParentReplies(this, message, result) }
        }
    }

    /** The data source's chat repository, its parameters and its thread component, for the loaders beside it. */
    internal fun threadRepositoryOf(): ChatRepository = chatRepository
    /**
     * Used by the loaders together with threadRepositoryOf and threadComponentOf.
     */
    internal fun chatParametersOf(): ChatParameters = chatParameters
    internal fun threadComponentOf(): ThreadComponentApi = threadComponent

    /** Its context, Markwon, settings and token store (read lazily, as an injected value), for the item builders beside it. */
    internal fun contextOf(): Context = context
    /**
     * Used by the item builders with contextOf, sessionOf and threadStateOf.
     */
    internal fun mediaLoaderOf(): Markwon = markwon
    internal fun sessionOf(): AppSettings = settings
    /**
     * Each call builds a new Lazy that reads settings.settingsService when its value is first
     * asked for.
     */
    internal fun threadStateOf(): Lazy<IdTokenStore> = lazy { settings.settingsService }

    /** The send states' source, the tasks built from messages and an operation on the items, for the collectors beside it. */
    internal fun messageStoreOf(): MessageSender = messageSender
    /**
     * Tasks are built by createTasks, which sets its last argument only when the thread id is -1.
     */
    internal suspend fun dispatchDecorations(messages: List<Message>): List<MessageTask> = createTasks(messages)
    /**
     * Runs the block as a list operation with the item scope as receiver, and returns its job.
     */
    internal fun update(block: suspend ListDataSource.ItemScope<DecoratedItem<*>>.() -> Unit): Job = operation(block = block)
}
