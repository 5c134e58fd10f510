/*
 * Loads pages of inbox requests for one status and responsible filter from the inbox repository
 * and turns each request into a task subtype picked by its last message kind. Each task then
 * starts background loads in scope4 for its contact and its linked call, email or external
 * message. fetchRemote pages inboxes by the last loaded request id, and once the search query is
 * long enough it switches to message search pages driven by nextPage. Notification events upsert
 * or remove tasks in the shared items list, but only under the default filter with no active
 * search. mapToItems turns the tasks into decorated list rows split by unread state.
 */
package app.inbox.repository

import app.chat2.MessageRepository
import app.coroutines.cancelTagged
import app.coroutines.launchTagged
import app.deals.list.ActionButtonItem
import app.di2.IdTokenStore
import app.di2.tokenId
import app.repository2.SimpleDataSource
import app.ui.awaitFirst
import app.inbox.InboxLabels
import inbox.item.InboxRequestItem
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.inbox3.InboxRepository
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.InboxEvent
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.inbox.model.CallInboxTask
import co.quateto.inbox.model.EmailInboxTask
import co.quateto.inbox.model.ExternalMessageInboxTask
import co.quateto.inbox.model.InboxItemState
import co.quateto.inbox.model.InboxTask
import com.belbero.model.chat.ChatParameters
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.inbox.InboxRequestsFilter
import com.belbero.model.inbox.InboxesResponse
import com.belbero.model.inbox.InboxesResponseMeta
import com.belbero.model.inbox.RequestEntityType
import com.belbero.model.inbox.RequestStatus
import com.belbero.model.message.MessageKind
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.inject

class RequestsDataSource(
    private val status: RequestStatus,
    private val responsibleFilter: Boolean?,
    parentJob: Job
) : SimpleDataSource<InboxTask>(false, true, parentJob = parentJob) {

    private val remoteApi by inject<InboxRepository>()
    private val chatRepository by inject<MessageRepository>()
    /**
     * The scope is a child of parentJob, so cancelling the parent also cancels every contact and
     * linked-message load started here.
     */
    private val scope4 = CoroutineScope(Dispatchers.Default + parentJob)
    /**
     * A non-null value means paging has moved to message search results. It is cleared on detach,
     * so the next attach starts again with inbox pages.
     */
    private var nextPage: String? = null

    private val aiService by inject<IdTokenStore>()
    /**
     * Stays null until a filter is set. getInboxes and getMessages suspend until a non-null value
     * arrives, so nothing is fetched before then.
     */
    val filterFlow = MutableStateFlow<InboxRequestsFilter?>(null)

    override fun onDetached() {
        nextPage = null
        super.onDetached()
    }

    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<InboxTask>> {
        // Once message paging has begun, every later page comes from message search. If the query
        // has since become too short, an empty page is returned instead.
        if (nextPage != null) {
            if (isQueryLongEnough()) {
                return getMessages()
            }

            return LoadResult.Success(emptyList())
        }

        // The requestId of the last loaded request row is the paging cursor. It is null on the
        // first page, which asks for the newest inboxes.
        val lastItem = list.lastOrNull { it is InboxRequestItem } as InboxRequestItem?

        return when (val result = getInboxes(lastItem?.requestId)) {
            is LoadResult.Success -> {
                // Example: threshold 20, and only 12 inboxes come back while a search is active.
                // The first message search page is appended, and getMessages sets nextPage so
                // later calls continue there. If that search returns no data, nothing is appended.
                if (result.payload.size < threshold && isQueryLongEnough()) {
                    // Short first page: append message search results
                    LoadResult.Success(result.payload + (getMessages().data ?: emptyList()))
                } else {
                    result
                }
            }
            else -> result
        }
    }

    private fun createItem(
        item: InboxRequest,
        meta: InboxesResponseMeta? = null,
        contacts: Deferred<List<InboxContact>>? = null,
        dontPreload: Boolean = false
    ): InboxTask {
        // A request with no last message, or one of any unlisted kind, becomes a plain
        // InboxItemState with no linked-message load.
        return when (item.lastMessage?.kind) {
            MessageKind.CALL -> CallInboxTask(item, dontPreload)
            MessageKind.EMAIL -> EmailInboxTask(item, dontPreload)

            MessageKind.TELEGRAM,
            MessageKind.INSTAGRAM,
            MessageKind.VK,
            MessageKind.WHATSAPP,
            MessageKind.PERSONAL_WHATSAPP,
            MessageKind.AVITO -> ExternalMessageInboxTask(item, dontPreload)

            else -> InboxItemState(item, dontPreload)
        }.loadInternals(meta, contacts)
    }

    /**
     * Gathers the distinct contact ids from inbox-contact requests and from external messages in
     * the meta, then fetches them in one batch. If the batch returns no data, the deferred
     * completes with an empty list, and callers fall back to fetching each id on its own.
     */
    private fun fetchInboxContactsAsync(response: InboxesResponse): Deferred<List<InboxContact>> {
        val deferred = CompletableDeferred<List<InboxContact>>()
        // Contacts referenced by inbox-contact requests and by external messages
        val ids = (response.inboxes.filter {
            it.entityType == RequestEntityType.INBOX_CONTACT
        }.map { it.entityId } + response.meta.externalMessages.map { it.inboxContactId }).toSet()

        scope4.launch {
            val contacts = remoteApi.contactsByIds(ids.toList()).data ?: emptyList()
            deferred.complete(contacts)
        }

        return deferred
    }

    private suspend fun fetchInboxContact(
        task: InboxTask,
        contactId: Long,
        contacts: Deferred<List<InboxContact>>?
    ) {
        // The batch result is checked first and a single-id fetch is the fallback. If neither
        // finds the contact, the task's contact deferred is left incomplete.
        val contact = contacts?.await()?.find { it.id == contactId }
            ?: remoteApi.contactsByIds(listOf(contactId)).data?.firstOrNull()
        if (contact != null) task.contact.complete(contact)
    }

    private fun InboxTask.loadInternals(meta: InboxesResponseMeta?, contacts: Deferred<List<InboxContact>>?): InboxTask {
        val linkedId = request.lastMessage?.linkedId
        val parameters = when (request.entityType) {
            RequestEntityType.CLIENT -> ChatParameters.ClientActivity(request.entityId)
            RequestEntityType.INBOX_CONTACT -> ChatParameters.InboxContactActivity(request.chatId)
        }

        // Inbox-contact requests get their contact from the entity id. The job is kept only to
        // tell the external-message branch that the contact is already being loaded.
        val inboxContactJob = if (request.entityType == RequestEntityType.INBOX_CONTACT) {
            scope4.launch { fetchInboxContact(this@loadInternals, request.entityId, contacts) }
        } else null

        // Each linked load first looks in the page's meta and only queries the repository on a
        // miss. The result completes the subtype's own deferred, so rows can render before it
        // arrives.
        linkedId?.also {
            when (this) {
                is CallInboxTask -> scope4.launch {
                    (meta?.calls?.find { it.id == linkedId }
                        ?: chatRepository.calls(parameters, listOf(linkedId), true).data?.firstOrNull())
                        ?.also { calls.complete(it) }

                }
                is EmailInboxTask -> scope4.launch {
                    (meta?.emails?.find { it.id == linkedId }
                        ?: chatRepository.chatEmails(parameters, listOf(linkedId), true).data?.firstOrNull())
                        ?.also { previews.complete(it) }
                }
                is ExternalMessageInboxTask -> scope4.launch {
                    (meta?.externalMessages?.find { it.id == linkedId }
                        ?: remoteApi.externalChatMessages(parameters, listOf(linkedId), true).data?.firstOrNull())
                        ?.also { message ->
                            messages.complete(message)
                            // For client requests the contact is known only through the external
                            // message's inboxContactId, so it is loaded here.
                            if (inboxContactJob == null) fetchInboxContact(this@loadInternals, message.inboxContactId, contacts)
                        }
                }
                is InboxItemState -> Unit
            }
        }

        return this
    }

    /**
     * Success, Failure with data and Loading with data are mapped the same way, each with its own
     * batch contact fetch. Tasks built here are created with dontPreload false.
     */
    private suspend fun getInboxes(toIndex: Long?): LoadResult<List<InboxTask>> {
        return when (val result = remoteApi.inboxes(
            threshold,
            status,
            filterFlow.filterNotNull().awaitFirst(),
            toIndex,
            responsibleFilter,
            query.value
        )) {
            is LoadResult.Success -> {
                val contactsAsync = fetchInboxContactsAsync(result.payload)
                LoadResult.Success(
                    result.payload.inboxes.map { createItem(it, result.payload.meta, contactsAsync, false) },
                    result.code,
                    result.message.takeUnless { it.isNullOrBlank() }
                )
            }
            is LoadResult.Failure -> {
                LoadResult.Failure(
                    result.error,
                    result.data?.let { response ->
                        val contactsAsync = fetchInboxContactsAsync(response)
                        response.inboxes.map { createItem(it, response.meta, contactsAsync, false) }
                    },
                    result.apiErrors,
                    result.code,
                    result.message.takeUnless { it.isNullOrBlank() }
                )
            }
            is LoadResult.Loading -> {
                LoadResult.Loading(result.data?.let { response ->
                    val contactsAsync = fetchInboxContactsAsync(response)
                    response.inboxes.map { createItem(it, response.meta, contactsAsync, false) }
                })
            }
        }
    }

    /**
     * Mirrors getInboxes, but uses nextPage as the cursor and builds tasks with dontPreload true.
     * Every branch that carries data updates nextPage. A null value there sends the next
     * fetchRemote back to inbox paging.
     */
    private suspend fun getMessages(): LoadResult<List<InboxTask>> {
        return when (val result = remoteApi.inboxMessages(
            threshold,
            status,
            filterFlow.filterNotNull().awaitFirst(),
            nextPage,
            responsibleFilter,
            query.value
        )) {
            is LoadResult.Success -> {
                nextPage = result.payload.meta.paginate?.nextPage
                val contactsAsync = fetchInboxContactsAsync(result.payload)
                LoadResult.Success(
                    result.payload.inboxes.map { createItem(it, result.payload.meta, contactsAsync, true) },
                    result.code,
                    result.message.takeUnless { it.isNullOrBlank() }
                )
            }
            is LoadResult.Failure -> {
                LoadResult.Failure(
                    result.error,
                    result.data?.let { response ->
                        nextPage = response.meta.paginate?.nextPage
                        val contactsAsync = fetchInboxContactsAsync(response)
                        response.inboxes.map { createItem(it, response.meta, contactsAsync, true) }
                    },
                    result.apiErrors,
                    result.code,
                    result.message.takeUnless { it.isNullOrBlank() }
                )
            }
            is LoadResult.Loading -> {
                LoadResult.Loading(result.data?.let { response ->
                    nextPage = response.meta.paginate?.nextPage
                    val contactsAsync = fetchInboxContactsAsync(response)
                    response.inboxes.map { createItem(it, response.meta, contactsAsync, true) }
                })
            }
        }
    }

    private fun matchesFilter(request: InboxRequest): Boolean {
        // responsibleFilter true keeps only assigned requests, false keeps only unassigned ones,
        // and null keeps both. The status must always match.
        return request.status == status && ((request.responsibleUserId == null && responsibleFilter != true) || (request.responsibleUserId != null && responsibleFilter != false))
    }

    private fun indexOfInsertPosition(
        request: InboxRequest,
        list: List<InboxTask>
    ): Int {
        // The list is treated as newest first, so the first item whose last message is older than
        // the request's marks the insert point. If the request has no createdAt, the result is -1.
        list.forEachIndexed { index, item ->
            if (request.lastMessage?.createdAt?.isAfter(item.request.lastMessage?.createdAt) == true) {
                return index
            }
        }

        return -1
    }

    /**
     * Returns true only when the list actually changed: removeAll reports whether anything was
     * removed, and upsertInbox whether the inbox was kept or placed.
     */
    override suspend fun shouldReload(event: NotificationEvent, list: List<InboxTask>): Boolean {
        if (filterFlow.value != InboxRequestsFilter.default || isQueryLongEnough()) return false

        return when (event) {
            is DeleteEvent -> when (event.key) {
                EventKey.INBOX_DELETED -> items.removeAll { it.request.id == event.entityId }
                else -> false
            }
            is InboxEvent -> {
                // Cancels any in-flight byId refresh for this inbox, so that older server data
                // can't overwrite the event's newer copy.
                listScope.cancelTagged("inbox:${event.trackable.id}")
                items.upsertInbox(event.trackable)
            }
            else -> false
        }
    }

    override fun onNotification(event: NotificationEvent) {
        // The same gate as shouldReload, except the search is checked as a query longer than 2
        // characters.
        if (filterFlow.value != InboxRequestsFilter.default || query.value.length > 2) return

        when (event) {
            is MessageEvent -> when (event.key) {
                // For a new or edited message, the inbox with that chat is refreshed from the
                // server. Only items whose contact has already loaded are checked.
                EventKey.MESSAGE_CREATED, EventKey.MESSAGE_UPDATED -> listScope.launch {
                    // Only tasks whose contact is already completed are tested, so the await
                    // inside the lock never suspends while holding the mutex.
                    val updatedInbox = mutex.withLock {
                        items.find { it.contact.isCompleted && it.contact.await().chatId == event.payload.chatId }
                    } ?: return@launch

                    // The tag lets a later InboxEvent for the same inbox cancel this refresh.
                    launchTagged("inbox:${updatedInbox.request.id}") {
                        val update = remoteApi.byId(updatedInbox.request.id, true)
                        // The upsert runs inside operation, and render is called only when the
                        // list really changed.
                        if (update is LoadResult.Success) operation {
                            if (this@RequestsDataSource.items.upsertInbox(update.payload)) {
                                render(this)
                            }
                        }
                    }
                }
                else -> Unit
            }
            else -> Unit
        }
    }

    /**
     * Removes the existing copy and re-inserts the new one by recency. Example: an existing
     * request that now fails the filter is removed and true is returned. The result is false only
     * when the inbox was absent before and is not added now.
     */
    private fun MutableList<InboxTask>.upsertInbox(request: InboxRequest): Boolean {
        val oldItem = find { it.request.id == request.id }
        // Created without meta or a batch contact fetch, so its contact and linked message are
        // each fetched on their own.
        val newItem = if (!matchesFilter(request))
            null
        else createItem(request)

        if (oldItem != null) remove(oldItem)

        if (newItem != null) {
            val indexOfInsert = indexOfInsertPosition(newItem.request, this)

            when {
                // A request newer than some loaded item goes in just before the first older one.
                indexOfInsert != -1 -> add(indexOfInsert, newItem)
                // An item older than every loaded one is appended only when
                // no older page is left to load; otherwise it is left out.
                backwardController.isDisabled -> add(newItem)
                else -> Unit
            }
        }

        return when {
            oldItem == null && (newItem == null || !contains(newItem)) -> false
            else -> true
        }
    }

    override suspend fun mapToItems(list: List<InboxTask>): List<DecoratedItem<*>> {
        // Read once per mapping and passed to every row.
        val tokenId = aiService.tokenId()

        // The first list holds the unread tasks and the second holds the rest. The rest are
        // emitted first, then the unread ones.
        val (afterUnread, beforeUnread) = list.partition(InboxTask::isUnread)

        val items = ArrayList<DecoratedItem<*>>()
        // Each group's rows get a divider, and the last row placed so far is given a bottom shadow
        // instead.
        items.addAll(beforeUnread.map {
            InboxRequestItem(it, tokenId, Decorations(divider = true, dividerLeftOffsetDp = 72))
        })
        (items.lastOrNull() as DecorationHolder?)?.decorations = (
            Decorations(bottomShadow = true, bottomOffsetsDp = 16)
        )
        // The load-more button appears only when there are unread tasks, and it sits between the
        // two groups.
        if (afterUnread.isNotEmpty()) items.add(ActionButtonItem(InboxLabels.LOAD_MORE))
        items.addAll(afterUnread.map {
            InboxRequestItem(it, tokenId, Decorations(divider = true, dividerLeftOffsetDp = 72))
        })
        (items.lastOrNull() as DecorationHolder?)?.decorations = (
            Decorations(bottomShadow = true, bottomOffsetsDp = 16)
        )
        return items
    }
}
