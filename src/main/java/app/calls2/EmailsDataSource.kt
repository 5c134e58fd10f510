/*
 * Loads pages of emails for the selected inbox filter and wraps each in an EmailTask whose
 * stateFlow is filled with chat counts before the page is returned. The tasks are then turned into
 * list rows grouped under date headers. inboxFilterState drives this: fetchRemote waits until a
 * filter is set, and each non-null filter raises the loading state. Notification events update the
 * list in place: matching new emails are inserted in date order, new messages refetch their chat,
 * and read or thread events are applied to the tasks. Chat lookups run on backgroundScope, whose
 * children onDetached cancels.
 */
package app.calls2

import android.content.Context
import app.chat2.ChatRepository
import app.chat2.ThreadRepository
import app.di2.IdTokenStore
import app.di2.tokenId
import app.coroutines.collectIn
import app.feed.item.DateHeaderItem
import app.feed.item.HeaderItem
import call.item.EmailItem
import app.items3.DecoratedItem
import app.repository.EmailRepository
import app.repository2.SimpleDataSource
import app.res.StringIds
import app.thread.EmailTask
import app.thread.ThreadTaskData
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.EmailCreatedEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.ThreadEvent
import co.quateto.core.model.email.InboxFilter
import com.belbero.model.email.Email
import com.belbero.model.email.Mailbox
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.joda.time.DateTime
import org.joda.time.Days
import org.koin.core.component.inject
import java.util.Locale

class EmailsDataSource(parentJob: Job) : SimpleDataSource<EmailTask>(
    observeNotifications = true,
    parentJob = parentJob
) {
    /**
     * These are resolved through Koin on first access, not at construction.
     */
    private val appContext by inject<Context>()
    private val mailRepository by inject<EmailRepository>()
    private val chatRepository by inject<ThreadRepository>()
    private val threadRepository by inject<ChatRepository>()
    private val labelService by inject<IdTokenStore>()

    /**
     * With SupervisorJob, one failed chat lookup does not cancel the others or the scope. This
     * scope is not tied to parentJob, so only onDetached stops its work.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Sorts oldest first. compareValues places a null before any value.
     */
    private class DeliveredAtComparator : Comparator<EmailTask> {
        override fun compare(a: EmailTask, b: EmailTask) = compareValues(a.email.deliveredAt, b.email.deliveredAt)
    }

    val inboxFilterState = MutableStateFlow<InboxFilter?>(null)

    /**
     * Emits true only when a filter is set and differs from InboxFilter.default.
     */
    val inboxFilterFlow = inboxFilterState.map {
        it != null && it != InboxFilter.default
    }

    init {
        // Every non-null filter value, including repeats after a reset to null, turns on loading.
        // Null values are ignored.
        inboxFilterState.collectIn(listScope) {
            if (it != null) {
                setLoading(true)
            }
        }
    }

    /**
     * join suspends until the chat lookup ends, so each returned task already holds its chat data.
     * If the job is cancelled, join still returns and the tasks come back without it. An empty
     * list skips the lookup.
     */
    private suspend fun asTasks(emails: List<Email>): List<EmailTask> {
        val tasks = emails.map(::EmailTask)
        val ids = tasks.map(EmailTask::threadId)
        if (ids.isNotEmpty()) backgroundScope.launch {
            val chats = chatRepository.chats(ids).data.orEmpty()

            for (task in tasks) {
                // Emails with no chat whose parentEntityId matches keep their default state.
                val chat = chats
                    .find { it.parentEntityId == task.threadId }
                    ?: continue

                task.stateFlow.emit(
                    ThreadTaskData(
                        task.threadId,
                        chat.id,
                        chat.messagesCount,
                        chat.unreadMessagesCount
                    )
                )
            }
        }.join()
        return tasks
    }

    /**
     * A row with a divider gets no shadow and a bottom offset of 0. A row without one gets a
     * shadow and an offset of 8. Both are indented by 72.
     */
    private fun DecoratedItem<*>.styled(divider: Boolean): DecoratedItem<*> = apply {
        setDivider(divider)
        bottomShadow(!divider)
        setBottomOffset(if (divider) 0 else 8)
        setLeftOffset(72)
    }

    private fun maybeUpdateThread(event: MessageEvent) {
        if (event.key != EventKey.MESSAGE_CREATED) {
            return
        }
        // Nothing earlier is cancelled, so every new message for the same chat still triggers its
        // own refresh.
        listScope.launch {
            // The mutex is held only for the lookup and the update, not for the network fetch
            // between them. If no task has this chatId, nothing is fetched.
            val threadItem = mutex.withLock {
                items.find {
                    it.stateFlow.value.chatId == event.payload.chatId
                }
            } ?: return@launch
            val result = threadRepository.fetchChat(event.payload.chatId)
            if (result !is LoadResult.Success) return@launch
            mutex.withLock {
                items.applyChatUpdate(result.payload)
            }
        }
    }

    private fun buildDateHeader(emailDate: DateTime): HeaderItem {
        val date = emailDate.withTimeAtStartOfDay()
        // The value is positive for future days. For a date two days ago, days is -2 and the title
        // uses "dd.MM.yyyy, EEEE". Ten days out falls to "dd.MM.yyyy".
        val days = Days.daysBetween(DateTime().withTimeAtStartOfDay(), date).days

        val pattern = when (days) {
            -1 -> {
                appContext.getString(StringIds.yesterday)
            }
            0 -> {
                appContext.getString(StringIds.today)
            }
            1 -> {
                appContext.getString(StringIds.tomorrow)
            }
            in (-2) downTo (-6) -> "dd.MM.yyyy, EEEE"
            in (2)..(6) -> "dd.MM.yyyy, EEEE"
            else -> "dd.MM.yyyy"
        }

        return DateHeaderItem(
            dateTime = date,
            title = emailDate.toString(pattern, Locale.getDefault())
        ).apply {
            respectOffsets()
        }
    }

    private suspend fun handleEmailCreated(event: EmailCreatedEvent, items: MutableList<EmailTask>): Boolean {
        val filter = inboxFilterState.value

        // With no filter chosen yet, the event is ignored.
        filter ?: return false

        // Only emails shown in the selected mailbox are added
        when {
            // Incoming mail is added unless the SENT mailbox is selected. Outgoing mail is added
            // unless INBOX is selected.
            event.trackable.isIncoming() && filter.mailbox != Mailbox.SENT -> {

            }
            !event.trackable.isIncoming() && filter.mailbox != Mailbox.INBOX -> {

            }
            else -> return false
        }

        items += asTasks(listOf(event.trackable))

        // The new task is appended and then the list is re-sorted, so it lands in date order.
        if (items.size > 1) {
            items.sortWith(DeliveredAtComparator())
        }

        return true
    }

    override suspend fun mapToItems(items: List<EmailTask>): List<DecoratedItem<*>> {
        val res = mutableListOf<DecoratedItem<*>>()

        // Example: A and B on Monday, C on Tuesday gives Monday header, A, B, Tuesday header, C. B
        // is restyled without a divider before the Tuesday header.
        items.forEachIndexed { index, email ->
            val prev = items.getOrNull(index - 1)

            if (prev == null || !email.email.isSameDay(prev.email)) {
                res.lastOrNull()?.styled(false)
                res += buildDateHeader(email.email.deliveredAt)
            }

            res += EmailItem
                .create(appContext, email, query.value)
                .styled(true)
        }

        // The last row gets the shadow style as well.
        res.lastOrNull()?.styled(false)
        return res
    }

    override suspend fun fetchRemote(items: List<DecoratedItem<*>>): LoadResult<List<EmailTask>> {
        // This suspends until some filter is set.
        val filter = inboxFilterState.filterNotNull().first()
        // The id of the last email already shown is the page cursor. On the first page it is null.
        val lastId = items.filterIsInstance<EmailItem>().lastOrNull()?.task?.email?.id

        return mailRepository.inbox(
            pageSize, lastId, query.value,
            mailbox = filter.mailbox.toStringParameter(),
            ownership = filter.mailOwnership.toStringParameter()
        ).let {
            when (it) {
                is LoadResult.Success -> LoadResult.Success(asTasks(it.payload), it.code, it.message?.takeIf { message -> message.isNotBlank() })
                is LoadResult.Failure -> LoadResult.Failure(it.error, it.data?.let { data -> asTasks(data) }, it.apiErrors, it.code, it.message?.takeIf { message -> message.isNotBlank() })
                is LoadResult.Loading -> LoadResult.Loading(it.data?.let { data -> asTasks(data) })
            }
        }
    }

    override suspend fun shouldReload(event: NotificationEvent, list: List<EmailTask>): Boolean {
        // Only an email-created event can ask for a reload here. Message, read and thread events
        // are applied in place and return false.
        when (event) {
            is EmailCreatedEvent -> return handleEmailCreated(event, items)
            is MessageEvent -> maybeUpdateThread(event)
            is ChatReadEvent -> list.applyChatRead(event, labelService.tokenId())
            is ThreadEvent -> list.applyThreadEvent(event)
            else -> return super.shouldReload(event, list)
        }

        return false
    }

    override fun onDetached() {
        // stop() also runs this before each reload, so only the running fetches are cancelled and
        // the scope stays usable.
        backgroundScope.coroutineContext.cancelChildren()
    }
}
