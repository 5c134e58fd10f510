package app.client.activity

import org.koin.core.annotation.KoinInternalApi
import app.chat2.ChatRepository
import client.repository.ClientRepository
import com.belbero.model.contact.Client
import com.belbero.model.inbox.InboxContact
import com.belbero.model.properties.PropertyType
import com.belbero.model.properties.PropertyValue
import com.belbero.networking.LoadResult
import app.inbox3.InboxRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.user.UserRepository
import app.di2.IdTokenStore
import app.di2.tokenId
import app.navigation.TaggedCoroutineHost
import co.quateto.inbox.model.InputChannel
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.inbox.InboxUpdateRequest
import com.belbero.model.inbox.RequestEntityType
import com.belbero.model.inbox.RequestStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.joda.time.DateTime
import app.message.actions.MessageService
import com.belbero.model.chat.ChatParameters
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import sender.SenderComponent
import org.koin.core.component.inject
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import app.callrecord.ClientCallTarget
import app.navigation.RequestResult
import app.parcel.ContactMessage
import app.analytics.EntityKind
import app.config.AppFeatures
import app.task.MessageTask
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import chat.component.threadComponent
import co.quateto.core.model.ClientRequest
import co.quateto.core.model.PropertyRequest
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import messenger.MessagesDataSource
import messenger.ReplyMessage
import org.koin.core.component.get

@OptIn(KoinInternalApi::class)
class ClientActivityViewModel(
    private val requestId: Long,
    private val messageComponent: MessageService,
    private val senderComponent: SenderComponent,
) : TaggedCoroutineHost(), MessageService by messageComponent, SenderComponent by senderComponent {
    /**
     * Resolved on first access, which happens during the first inbox-contacts emission, not at
     * construction. Later accesses reuse the same instance.
     */
    private val inboxRepository: InboxRepository by lazy(ResolveInboxRepository(this, null, null))

    private val clientRepository: ClientRepository by lazy(ResolveClientRepository(this, null, null))

    private val idTokenStore: IdTokenStore by inject()

    /**
     * The request, loaded once and then followed in the cache, so an edit or snooze shows at once:
     * a first load from the server is followed by the cached entry it stored.
     */
    val request: Flow<LoadResult<InboxRequest>>
        get() = flow {
            emitAll(inboxRepository.byIdFlow(requestId))
            if (inboxRepository.requestCache.get(requestId) != null) emitAll(inboxRepository.byIdFlow(requestId))
        }

    private val requestData: Flow<InboxRequest>
        get() = InboxRequestFlow(request.filterIsInstance<LoadResult.Success<InboxRequest>>())

    /** An archived (INACTIVE) request is closed: no input until it is reopened. */
    val requestClosed: Flow<Boolean> get() = requestData.map { it.status == RequestStatus.INACTIVE }

    val title: Flow<String> get() = requestData.map { it.name }

    val currentUserId: Long get() = idTokenStore.tokenId()

    /**
     * The messenger contacts the request can be answered on: the contact the request came from,
     * or the contacts attached to its client (the client's inbox-contact-ids property).
     */
    val contacts: Flow<List<InboxContact>>
        get() = requestData.flatMapLatest { request ->
            when (request.entityType) {
                RequestEntityType.INBOX_CONTACT ->
                    flowOf(inboxRepository.contactsByIds(listOf(request.entityId)).data.orEmpty())
                RequestEntityType.CLIENT ->
                    InboxContactsFlow(ClientMapFlow(ClientFilterFlow(clientRepository.getByIdFlow(request.entityId))), this)
                else -> emptyFlow()
            }
        }

    /** Reply channels: the request's messenger contacts. */
    val channels: Flow<List<InputChannel>> get() = MessengerContactFlow(contacts)

    val hasChannels: Flow<Boolean> get() = NonEmptyFlow(channels)

    /** The channel the next reply goes out on; null is the request's own chat. */
    val selectedChat = MutableStateFlow<InputChannel?>(null)

    /** The composer's text, which [sendMessage] sends. */
    val inputText: MutableStateFlow<String> get() = text

    fun selectChannel(channel: InputChannel) {
        selectedChat.value = channel
    }

    /**
     * Sends the composer into the chosen reply channel's chat, or into the request's own chat when
     * none is chosen.
     */
    fun sendMessage(): Job = scope.launch {
        // While a message is being edited, the composer's text replaces that message's text.
        val edited = messageEditor.editState.value.message
        if (edited != null) {
            messageEditor.stop()
            actions.emit(editMessage(edited, inputText.value))
            inputText.value = ""
            return@launch
        }
        val request = requestData.first()
        val chatId = selectedChat.value?.chatId ?: request.chatId
        senderComponent.sendMessage(this, chatId, conversation.await()).join()
    }

    /** A client's request is the client's conversation; a contact's request is its chat. */
    private fun chatParameters(request: InboxRequest): ChatParameters = when (request.entityType) {
        RequestEntityType.CLIENT -> ChatParameters.ClientActivity(request.entityId)
        else -> ChatParameters.InboxContactActivity(request.chatId)
    }

    /** Null fields stay as they are; a responsible user id of -1 clears the responsible user. */
    suspend fun updateRequest(responsibleUserId: Long?, status: RequestStatus?, read: Boolean?): LoadResult<InboxRequest> =
        inboxRepository.editById(requestId, InboxUpdateRequest(responsibleUserId, status, read))

    /** Snoozes until [time]; null snoozes without a wake time. */
    suspend fun snooze(time: DateTime?): LoadResult<InboxRequest> = inboxRepository.snoozeById(requestId, time)

    /** What the conversation asks the screen to show (a toast) or open (a deeplink). */
    val actions = MutableSharedFlow<RequestResult>(extraBufferCapacity = 8)

    /** The chat id of the request, known once the request has loaded. */
    val conversationId: Long get() = inboxRepository.requestCache.get(requestId)?.chatId ?: -1L

    /** The messages of the request's conversation, built once the request has loaded. */
    val messengerConfig: Deferred<MessagesDataSource> = scope.async(start = CoroutineStart.LAZY) {
        MessagesDataSource(job, conversation.await(), 0L, threadComponent(0L))
    }

    /**
     * The request's conversation: its own chat and its messenger contacts' chats, whose new
     * messages (the socket's and those being sent) the list follows.
     */
    private val conversation: Deferred<ChatParameters> = scope.async(start = CoroutineStart.LAZY) {
        val request = requestData.first()
        val chats = listOf(request.chatId) + contacts.firstOrNull().orEmpty().map { it.chatId }
        chatParameters(request).also { it.chatIds.value = chats.distinct() }
    }

    /** The message being edited; [sendMessage] then saves its new text instead of sending. */
    val messageEditor = MessageEditor()

    /** A private request is managed by its responsible user only; any other request by everyone. */
    val isManageable: Flow<Boolean> get() = requestData.map { !it.private || it.responsibleUserId == currentUserId }

    /** Who answers the request, or where it waits (RequestStatusTextFlow). */
    val subtitle: Flow<CharSequence?> get() = RequestStatusTextFlow(requestData, this)

    /** Users by id, for the responsible user's name in the subtitle. */
    internal val settingsRepository: UserRepository by lazy(ResolveUserRepository(this, null, null))

    internal val context: Context by inject()

    @JvmName("currentUserIdOfRequest")
    fun getCurrentUserId(): Long = currentUserId

    /** Requests are tracked (their state shown) where the company has the inbox. */
    fun isFullInboxRequestFlow(): Flow<Boolean> = flowOf(AppFeatures.hasInbox())

    /** The input shows while the request loads and stays. */
    val isInputVisible: Flow<Boolean> get() = requestData.map { true }

    fun attachFiles(context: Context, uris: List<Uri>) = senderComponent.addAttaches(scope, uris)

    fun openClient(request: InboxRequest) {
        actions.tryEmit(DeeplinkAction(ClientCallTarget(request.entityId)))
    }

    /** A client made from the request's contact: the client form opens with nothing filled in. */
    fun createClient(context: Context) {
        actions.tryEmit(DeeplinkAction(ContactMessage(EntityKind.INBOX_MESSENGER)))
    }

    /** The contact's card is its client's card, where it has one. */
    fun showContact(contact: InboxContact?) {
        contact?.clientId?.let { actions.tryEmit(DeeplinkAction(ClientCallTarget(it))) }
    }

    fun approveMessage(task: MessageTask) = senderComponent.applyMessageTask(task)

    fun declineMessage(task: MessageTask) = senderComponent.cancelMessage(task.uuid)

    fun declineMessages() = senderComponent.clearComposer()

    fun retry(task: MessageTask) = senderComponent.retryMessage(task.uuid)

    /** The reply preview over the input: [text] is its title, the message's text its subtitle. */
    fun reply(message: Message, text: String) {
        senderComponent.messageTask.value = ReplyMessage(message.id, flowOf(text), message.content)
    }

    fun replyByMessage(message: Message, text: String) = reply(message, text)

    suspend fun forward(message: Message) = actions.emit(forwardMessage(message))

    suspend fun copy(message: Message) {
        (get<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(null, message.content))
    }

    fun showInfo(task: MessageTask) {
        actions.tryEmit(ToastMessage(text = task.message.createdAt.toString()))
    }

    /** Adds the request's messenger contacts to [client]'s, then opens the client. */
    suspend fun attachToClient(client: Client): RequestResult {
        val attached = client.properties.filterIsInstance<PropertyValue.MultiSelect>()
            .find { it.field == PropertyType.INTERACTIVE_INBOX_CONTACT_IDS }?.value.orEmpty()
        val ids = attached + contacts.first().map { it.id }
        val edit = ClientRequest.create(
            properties = listOf(PropertyRequest(-1L, ids.distinct(), PropertyType.INTERACTIVE_INBOX_CONTACT_IDS))
        )
        val result = clientRepository.editClient(client.id, edit)
        return if (result is LoadResult.Failure) ToastMessage(text = result.message) else DeeplinkAction(ClientCallTarget(client.id))
    }

    fun repeatExternalMessage(task: MessageTask) = senderComponent.retryMessage(task.uuid)

    suspend fun removeExternalMessage(id: Long) = inboxRepository.messageCache.remove(id)

    /** Editing a sent message in the composer. */
    class MessageEditor {
        class EditState(val message: Message?) {
            val isActive: Boolean get() = message != null
        }

        class EditEvent(val text: String)

        val editState = MutableStateFlow(EditState(null))

        val editEvents = MutableSharedFlow<EditEvent>(extraBufferCapacity = 1)

        /** Only the user's own text messages are edited. */
        fun canEdit(message: Message): Boolean = message.kind == MessageKind.USER && message.id > 0

        fun startEditing(message: Message) {
            editState.value = EditState(message)
            editEvents.tryEmit(EditEvent(message.content))
        }

        fun stop() {
            editState.value = EditState(null)
        }
    }

    // Resolves from the component's own scope if it has one, else from the root scope.
    class ResolveInboxRepository(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?,
    ) : () -> InboxRepository {
        override fun invoke(): InboxRepository =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(InboxRepository::class, qualifier, parameters)
    }

    /**
     * Same scope rule as ResolveInboxRepository. The qualifier and parameters are forwarded
     * unchanged.
     */
    class ResolveChatRepository(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?,
    ) : () -> ChatRepository {
        override fun invoke(): ChatRepository =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(ChatRepository::class, qualifier, parameters)
    }

    class ResolveUserRepository(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?,
    ) : () -> UserRepository {
        override fun invoke(): UserRepository =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(UserRepository::class, qualifier, parameters)
    }

    class ResolveClientRepository(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: (() -> ParametersHolder)?,
    ) : () -> ClientRepository {
        override fun invoke(): ClientRepository =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(ClientRepository::class, qualifier, parameters)
    }

    // Passes on only successful results, unchanged.
    class ClientFilterFlow(
        private val upstream: Flow<Any?>,
    ) : Flow<Any?> {
        class ClientFilterCollector(
            private val downstream: FlowCollector<Any?>,
        ) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // Non-success results are dropped, not forwarded, so after a failure the
                // downstream keeps showing the last successful value.
                if (value is LoadResult.Success<*>) {
                    downstream.emit(value)
                }
            }
        }

        override suspend fun collect(collector: FlowCollector<Any?>) {
            // Each collect wraps a fresh collector, so this flow stays cold and shares nothing
            // between collectors.
            upstream.collect(ClientFilterCollector(collector))
        }
    }

    class ClientMapFlow(
        private val upstream: Flow<Any?>,
    ) : Flow<Client> {
        class ClientMapCollector(
            private val downstream: FlowCollector<Client>,
        ) : FlowCollector<Any?> {
            @Suppress("UNCHECKED_CAST")
            override suspend fun emit(value: Any?) {
                // The cast assumes the upstream has already been filtered to successes, as
                // ClientFilterFlow does. Any other value here throws ClassCastException and ends
                // collection.
                with(receiver = value as LoadResult.Success<Client>) { downstream.emit(value = payload) }
            }
        }

        override suspend fun collect(collector: FlowCollector<Client>) {
            upstream.collect(ClientMapCollector(collector))
        }
    }

    class InboxContactsFlow(
        private val upstream: Flow<Client>,
        private val viewModel: ClientActivityViewModel,
    ) : Flow<List<InboxContact>> {
        class InboxContactsCollector(
            private val downstream: FlowCollector<List<InboxContact>>,
            private val viewModel: ClientActivityViewModel,
        ) : FlowCollector<Client> {
            override suspend fun emit(value: Client) {
                // Only the first MultiSelect whose field matches is used. Any later matching
                // entries are ignored.
                val contactIdsProperty =
                    value.properties
                        .filterIsInstance<PropertyValue.MultiSelect>()
                        .find { item -> item.field == PropertyType.INTERACTIVE_INBOX_CONTACT_IDS }
                val contactIds = contactIdsProperty?.value
                // Runs once per emitted client and suspends that emission until the lookup
                // returns. A missing property still queries the repository with an empty list, and
                // null data is reported as no contacts, so a failed lookup looks the same as an
                // empty one.
                val payload = viewModel.inboxRepository.contactsByIds(contactIds ?: emptyList()).data
                downstream.emit(value = payload ?: emptyList())
            }
        }

        override suspend fun collect(collector: FlowCollector<List<InboxContact>>) {
            // Each new collector re-collects the upstream, so contact lookups repeat for every
            // subscriber.
            upstream.collect(collector = InboxContactsCollector(downstream = collector, viewModel = viewModel))
        }
    }

    class CommentAvailableFlow(
        private val upstream: Flow<Client>,
    ) : Flow<Boolean> {
        class ArchivedCheckCollector(
            private val downstream: FlowCollector<Boolean>,
        ) : FlowCollector<Client> {
            override suspend fun emit(value: Client) {
                // Commenting is allowed only while the client has no archive time.
                downstream.emit(value = value.archivedAt == null)
            }
        }

        override suspend fun collect(collector: FlowCollector<Boolean>) {
            upstream.collect(collector = ArchivedCheckCollector(downstream = collector))
        }
    }

    class NonEmptyFlow(
        private val upstream: Flow<List<*>>,
    ) : Flow<Boolean> {
        class NonEmptyCollector(
            private val downstream: FlowCollector<Boolean>,
        ) : FlowCollector<List<*>> {
            override suspend fun emit(value: List<*>) {
                // Emits true only when the list has at least one element.
                with(receiver = value) { downstream.emit(value = !isEmpty()) }
            }
        }

        override suspend fun collect(collector: FlowCollector<Boolean>) {
            upstream.collect(collector = NonEmptyCollector(downstream = collector))
        }
    }

    // Passes on only successful results, unchanged.
    class SpecialFlow(
        private val upstream: Flow<Any?>,
    ) : Flow<Any?> {
        class SpecialFilterCollector(
            private val downstream: FlowCollector<Any?>,
        ) : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                if (value is LoadResult.Success<*>) {
                    downstream.emit(value)
                }
            }
        }

        override suspend fun collect(collector: FlowCollector<Any?>) {
            upstream.collect(SpecialFilterCollector(collector))
        }
    }
}
