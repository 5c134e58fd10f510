/*
 * Supplies a paged, filtered list of calls to the shared list machinery and keeps it current from
 * notification events. Pages come from the calls repository using the current filter and search
 * query. Each call is wrapped in a task whose participant users and chat counters are filled in
 * afterwards. shouldReload sends events to handlers that edit the held item list in place and
 * report whether it changed. fetchRemote and matchesFilter suspend until a filter has been set,
 * and a private scope holding the user subscriptions lives until onDetached cancels it.
 */
package app.calls2

import android.content.Context
import app.di2.IdTokenStore
import app.di2.tokenId
import app.calls.CallsRepository
import app.chat2.ChatRepository
import app.chat2.ThreadRepository
import client.repository.ClientRepository
import co.quateto.core.model.CallEvent
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.ClientEvent
import co.quateto.core.model.ClientPhoneEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.PhoneEvent
import co.quateto.core.model.ThreadEvent
import com.belbero.model.call.Call
import com.belbero.model.call.CallDirection
import com.belbero.networking.LoadResult
import app.repository2.SimpleDataSource
import app.flows.awaitNotNull
import app.callfilter.CallFilter
import app.items3.DecoratedItem
import call.item.CallItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.inject
import app.thread.CallItem as CallTask
import app.thread.ThreadTaskData
import app.user.UserRepository
import app.coroutines.collectIn
import app.coroutines.launchTagged

class CallsDataSource(parentJob: Job) : SimpleDataSource<CallTask>(
    observeNotifications = true,
    parentJob = parentJob,
) {

    private val callsRepo: CallsRepository by inject()
    private val clientCountersRepo: ClientRepository by inject()
    private val threadRepo: UserRepository by inject()
    private val chatsRepo: ThreadRepository by inject()
    private val chatRepo: ChatRepository by inject()
    private val context: Context by inject()
    private val preferences: IdTokenStore by inject()
    /**
     * Its SupervisorJob is not a child of parentJob, so the user subscriptions started in asTasks
     * outlive list reloads until onDetached cancels this scope; one failing child does not cancel
     * the others.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    val filterState = MutableStateFlow<CallFilter?>(null)
    /**
     * False both while no filter is set and for CallFilter.DEFAULT, so only a filter the user has
     * narrowed counts as active.
     */
    val filterActive: Flow<Boolean> = filterState.map { it != null && it != CallFilter.DEFAULT }
    val scrollToTop = MutableStateFlow(false)

    init {
        // Only a non-null filter turns loading on; resetting the filter to null leaves the loading
        // state as it is.
        filterState.collectIn(listScope) { flow ->
            flow?.let { setLoading(true) }
        }
    }

    /**
     * A changed query counts only when cleared or longer than two characters: "ab" to "abc"
     * counts, "a" to "ab" does not.
     */
    override fun isChanged(current: String, updated: String): Boolean {
        return current != updated && (updated.isBlank() || updated.length > 2)
    }

    override suspend fun fetchRemote(
        list: List<DecoratedItem<*>>
    ): LoadResult<List<CallTask>> {
        // Suspends until a filter exists, so no page is requested before the filter is first set.
        val filter = filterState.awaitNotNull()
        val dateRange = filter.dateBounds
        // The id of the last call already shown acts as the paging cursor; it is null for the
        // first page.
        val lastId =
            list.filterIsInstance<CallItem>().lastOrNull()?.task?.call?.id
        val result = callsRepo.fetchCalls(
            limit = pageSize,
            query = query.value,
            callId = lastId,
            type = filter.callType.getJoinedNames(),
            virtualPhoneIds = filter.getVirtualPhoneIdString(),
            employeeIds = filter.participants
                .map { it.id }
                .takeIf { it.isNotEmpty() }
                ?.joinToString(","),
            dateFrom = dateRange.first,
            dateTo = dateRange.second
        )
        // Every branch converts raw calls to tasks while keeping codes and errors; blank messages
        // become null.
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(
                payload = asTasks(result.payload),
                code = result.code,
                message = result.message?.takeIf { it.isNotBlank() }
            )

            is LoadResult.Failure -> LoadResult.Failure(
                error = result.error,
                data = result.data?.let { asTasks(it) },
                apiErrors = result.apiErrors,
                code = result.code,
                message = result.message?.takeIf { it.isNotBlank() }
            )

            is LoadResult.Loading -> LoadResult.Loading(
                data = result.data?.let { asTasks(it) }
            )
        }
    }

    override suspend fun mapToItems(items: List<CallTask>): List<DecoratedItem<*>> =
        CallItem.buildListItems(items, context, query.value)

    /**
     * Handlers edit the held item list in place and return whether it changed. Message, read and
     * thread events update items in place and return false.
     */
    override suspend fun shouldReload(
        event: NotificationEvent,
        items: List<CallTask>
    ): Boolean = when (event) {
        is CallEvent -> handleCallEvent(event, this.items)
        is PhoneEvent -> handlePhoneEvent(event, this.items)
        is ClientPhoneEvent -> handleClientPhoneEvent(event, this.items)
        is ClientEvent -> handleClientEvent(event, this.items)
        is MessageEvent -> {
            maybeUpdateThread(event)
            false
        }

        is ChatReadEvent -> {
            this.items.applyChatRead(event, preferences.tokenId())
            false
        }

        is ThreadEvent -> {
            this.items.applyThreadEvent(event)
            false
        }

        else -> super.shouldReload(event, items)
    }

    /**
     * While the query has more than two characters, call and client-phone events are ignored.
     */
    private fun isQueryLongEnough2() = query.value.length > 2

    private suspend fun handlePhoneEvent(
        event: PhoneEvent,
        list: MutableList<CallTask>,
    ): Boolean {
        var changed = false
        val iterator = list.listIterator()

        while (iterator.hasNext()) {
            val current = iterator.next()
            // Compares the stored number directly with normalizedPhone, with no "+" prefix, unlike
            // handleClientPhoneEvent.
            if (current.call.phoneNumber == event.trackable.normalizedPhone) {
                val updatedCall =
                    current.call.copy(spam = event.trackable.spam)
                // Builds a fresh task for the call, which starts a new user subscription and waits
                // for its chat lookup.
                iterator.set(updatedCall.asTask())
                changed = true
            }
        }

        return changed
    }

    private suspend fun handleCallEvent(
        event: CallEvent,
        list: MutableList<CallTask>
    ): Boolean {
        if (!shouldHandleCallEvent(event, list)) return false
        return when (event.key) {
            EventKey.CALL_ANSWERED,
            EventKey.CALL_RELEASED,
            EventKey.CALL_FINISHED,
            EventKey.CALL_MISSED -> {
                // Any accepted final call event asks the screen to scroll up, even when the call
                // replaces an existing row.
                scrollToTop.value = true
                val filter = filterState.awaitNotNull()
                if (filter.callType.hasAccostsOnly()) {
                    // Reached only after matchesFilter accepted the call, which in accosts-only
                    // mode requires a client, so only that client's older calls are dropped.
                    list.removeAll { it.call.client?.id == event.trackable.client?.id }
                }
                val replacedIndex =
                    list.indexOfFirst { it.call.id == event.trackable.id }
                // A call not yet shown is inserted at the top; a shown one is replaced where it
                // stands.
                if (replacedIndex == -1) {
                    list.add(0, event.trackable.asTask())
                } else {
                    list[replacedIndex] = event.trackable.asTask()
                }
                true
            }

            EventKey.CALL_UPDATE -> {
                val replacedIndex =
                    list.indexOfFirst { it.call.id == event.trackable.id }
                // Updates only affect calls already in the list; unseen calls are never added
                // here.
                if (replacedIndex == -1) return false
                // An updated call that no longer passes the filter is removed instead of replaced.
                if (!matchesFilter(event.trackable)) {
                    list.removeAt(replacedIndex)
                } else {
                    list[replacedIndex] = event.trackable.asTask()
                }
                true
            }

            else -> false
        }
    }

    private suspend fun shouldHandleCallEvent(event: CallEvent, list: List<CallTask>): Boolean {
        // Checked first, so no event changes the list while a search of more than two characters
        // is shown.
        if (isQueryLongEnough2()) return false
        // A known call's update is accepted before the filter check so handleCallEvent can drop it
        // if it stopped matching.
        if (event.key == EventKey.CALL_UPDATE
            && list.any { it.call.id == event.trackable.id }
        ) return true
        if (!matchesFilter(event.trackable)) return false
        // Calls still in progress are skipped; only finished states are added.
        if (event.trackable.active) return false
        // Answered events are rejected by the first branch. Finished and missed incoming calls
        // pass, as do released outgoing calls that were not missed.
        return when (event.key) {
            EventKey.CALL_ANSWERED -> false

            EventKey.CALL_FINISHED, EventKey.CALL_MISSED ->
                event.trackable.direction == CallDirection.INCOMING

            EventKey.CALL_RELEASED, EventKey.CALL_ANSWERED ->
                event.trackable.direction == CallDirection.OUTGOING
                        && !event.trackable.missed

            else -> false
        }
    }

    private suspend fun handleClientPhoneEvent(
        event: ClientPhoneEvent,
        list: MutableList<CallTask>
    ): Boolean {
        if (isQueryLongEnough2()) return false
        // The event's normalized number is matched against stored numbers by prefixing "+".
        val matchingPhone =
            "+" + event.trackable.normalizedPhone
        if (!list.any { it.call.phoneNumber == matchingPhone }) return false
        var changed = false
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val current = iterator.next()
            if (current.call.phoneNumber == matchingPhone) {
                val updatedCall = current.call.copy(
                    client = event.trackable.client
                )
                iterator.set(updatedCall.asTask())
                changed = true
            }
        }
        return changed
    }

    private suspend fun handleClientEvent(
        event: ClientEvent,
        list: MutableList<CallTask>
    ): Boolean {
        var changed = false
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val current = iterator.next()
            // Every call linked to this client id gets the new client object.
            if (current.call.client?.id == event.trackable.id) {
                val updatedCall =
                    current.call.copy(client = event.trackable)
                val updatedTask = updatedCall.asTask()
                iterator.set(updatedTask)
                changed = true
            }
        }
        return changed
    }

    private suspend fun Call.asTask(): CallTask {
        // Wraps one call through the same path as a page, so it waits for the chat lookup too.
        return asTasks(listOf(this)).first()
    }

    private suspend fun asTasks(list: List<Call>): MutableList<CallTask> {
        val tasks = list.map { call -> CallTask(call) }.toMutableList()
        // -1 entries are not looked up as users, and each remaining id is requested once across
        // the whole batch.
        val participantIds = tasks.flatMap { it.participants }.filter { it != -1L }.distinct()
        if (participantIds.isNotEmpty()) {
            // The subscription keeps running in scope after this method returns, updating the
            // tasks on every emission.
            threadRepo.byIdsFlow(participantIds).collectIn(scope) { users ->
                tasks.forEachIndexed { _, task ->
                    val userIds = users.map { it.id }
                    // For a task with participants [5, 7] and an emission of users 5 and 9, any
                    // existing 5 and 9 are removed and only user 5 is added back.
                    val mutable = task.users.value.toMutableList()
                    // Drop stale copies of the users that were just emitted
                    mutable.removeAll { it.id in userIds }
                    mutable.addAll(users.filter { it.id in task.participants })
                    task.users.value = mutable
                }
            }
        }
        // Non-empty whenever the page is, so a chat lookup runs for every non-empty batch.
        val threadIds = tasks.map { it.stateFlow.value.threadId }
        if (threadIds.isNotEmpty()) {
            // Joined before returning, so tasks come back with chat ids and message counts already
            // set when a matching chat was found.
            scope.launch {
                val results = chatsRepo.chats(threadIds).data.orEmpty()
                tasks.forEach { task ->
                    val result = results.firstOrNull {
                        it.parentEntityId == task.stateFlow.value.threadId
                    }
                    // Tasks with no matching chat keep their initial thread data.
                    if (result != null) {
                        task.stateFlow.emit(
                            ThreadTaskData(
                                threadId = task.stateFlow.value.threadId,
                                chatId = result.id,
                                messagesCount = result.messagesCount,
                                unreadMessagesCount = result.unreadMessagesCount
                            )
                        )
                    }
                }
            }.join()
        }
        return tasks
    }

    private suspend fun matchesFilter(call: Call): Boolean {
        // Each takeIf yields null when the filter has no value or the value equals the call's, so
        // null means the call passes. With the accosts-only filter, a failed counters fetch gives
        // null data and the call does not match.
        val filter = filterState.awaitNotNull()
        val client = call.client
        // Example: an incoming-only filter against an outgoing call gives a non-null takeIf
        // result, so the call fails.
        return filter.isWithinDateRange(call)
                && filter.callType.direction?.takeIf {
            it != call.direction
        } == null
                && filter.callType.answered?.takeIf{
            call.missed != it
        } == null
                && filter.matchesVirtualPhone(call)
                && (filter.participants.isEmpty()
                || filter.participants.map { it.id }.intersect(call.participants).isNotEmpty())
                && if (!filter.callType.hasAccostsOnly()) true
                // Otherwise only incoming calls from clients without deals match
                else if (call.direction == CallDirection.OUTGOING || client == null) false
                else clientCountersRepo
                    .fetchClientCounters(client.id)
                    .data
                    ?.takeIf { it.dealsCount == 0 } != null
    }

    private fun maybeUpdateThread(event: MessageEvent) {
        // Only newly created messages trigger a chat refresh.
        if (event.key != EventKey.MESSAGE_CREATED) return
        // Jobs are tagged by chat id and an active one is not cancelled, so each event for the
        // same chat still runs to completion.
        listScope.launchTagged("updateThread:${event.payload.chatId}", cancelIfActive = false) {
            // Stops early when no held item has this thread; the lock is released before the
            // network fetch.
            mutex.withLock {
                items.firstOrNull {
                    it.stateFlow.value.threadId == event.payload.chatId
                }
            } ?: return@launchTagged
            val chatId = event.payload.chatId
            // A failed or loading fetch leaves items unchanged; a success is applied under the
            // lock, since items may have changed during the fetch.
            chatRepo.fetchChat(chatId).let { result ->
                if (result !is LoadResult.Success) return@launchTagged
                mutex.withLock {
                    items.applyChatUpdate(result.payload)
                }
            }
        }
    }

    override fun onDetached() {
        // Ends the user subscriptions and any pending chat lookup; a later scroll request must be
        // set again.
        scope.coroutineContext.cancel()
        scrollToTop.value = false
    }
}
