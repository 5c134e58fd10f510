package messenger

import android.content.Context
import android.net.Uri
import app.chat.ChatReader
import app.chat2.ChatRepository
import app.callrecord.InboxCallTarget
import app.bridge.resolveResulting
import app.config.AppSettings
import app.coroutines.collectIn
import app.di2.tokenId
import app.di2.UserStore
import app.message.actions.MessageService
import app.navigation.Deeplink
import app.navigation.TaggedCoroutineHost
import app.parcel.EntityLink
import co.quateto.gap.R
import app.query.ClientChatQuery
import app.query.InboxContactChatQuery
import app.repository2.FunnelRepository
import app.route.SocketClient
import app.ui3.ToastMessage
import chat.component.ChatController
import chat.component.ChatRestriction
import chat.component.NoteComponent2
import chat.component.ThreadInputHandler
import co.quateto.core.model.ParentEntityType
import co.quateto.core.model.SubTypeChat
import com.belbero.model.chat.ChatParameters
import com.belbero.networking.LoadResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import org.koin.core.component.inject
import sender.SenderComponent
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import chat.component.ChatOptions
import chat.component.ChatSubtitle
import chat.component.MetaText
import app.navigation.RequestResult
import app.items3.DecoratedItem
import app.task.MessageTask
import app.ui3.DeeplinkAction
import app.ui3.DismissAction
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.crm.Stage

class ChatViewModel(
    private val chatId: Long,
    private val userId: Long,
    private val initialTitle: String?,
    private val pendingUris: List<Uri>?,
    messageId: Long,
    private val chatComponent: ChatController,
    private val messageComponent: MessageService,
    private val senderComponent: SenderComponent,
    private val suggestionsComponent: ThreadInputHandler,
    private val noteComponent: NoteComponent2
) : TaggedCoroutineHost(),
    MessageService by messageComponent,
    ChatController by chatComponent,
    SenderComponent by senderComponent,
    ThreadInputHandler by suggestionsComponent,
    NoteComponent2 by noteComponent {

    private val context: Context by inject()

    private val socketClient: SocketClient by inject()

    private val appSettings: AppSettings by inject()

    private val userStore: UserStore by inject()

    private val funnelRepository: FunnelRepository by inject()

    private val chatRepository: ChatRepository by inject()

    private val token = ChatParameters.PlainChat(chatId)

    val chatData = MessagesDataSource(job, token, messageId, chatState)

    val chatReadFlow = ChatReader(chatId, chatFlow, scope)

    val feedbackChatId: Long? = appSettings.profile.feedbackChatId

    override val title: Flow<String> = flow {
        // Shown first because combine emits nothing until both chatMenu and chatFlow have produced
        // a value.
        emit(context.getString(R.string.chat_title_loading))

        emitAll(
            combine(
                menuState,
                chatFlow
            ) { restrictions, chat ->
                restrictions to chat
            }.transformWhile {
                val (restrictions, chat) = it
                when {
                    // The denied title is still emitted, and because the predicate then returns
                    // false it stays as the last title the flow produces.
                    restrictions is ChatRestriction.ForbiddenRestriction -> {
                        emit(context.getString(R.string.access_denied_toolbar_title))
                    }

                    chat.chatSubtype == SubTypeChat.THREAD -> {
                        emit(context.getString(R.string.message))
                    }

                    else -> emit(chat.name)
                }

                // Stop following the chat once access is denied
                restrictions !is ChatRestriction.ForbiddenRestriction
            }
        )
    }

    init {
        scope.launch {
            // Subscribes with the first chat only; onCleared unsubscribes by chatId, not by that
            // chat's id.
            chatFlow.first().let { chat ->
                socketClient.chatSubscribe(chat.id, chat.token)
            }
        }

        // Save the draft once typing has settled, skipping the initial value
        text.drop(1)
            .debounce(2000L)
            .collectIn(scope) {
                chatRepository.saveDraft(chatId, it)
            }

        // The chat's other members see that the user is typing
        text.drop(1).collectIn(scope) {
            socketClient.emitTyping(chatId, appSettings.profile.id, userStore.value.displayName)
        }

        initialTitle?.let { text.value = it }

        // A null or empty list attaches nothing.
        if (!pendingUris.isNullOrEmpty()) {
            attachUris(pendingUris)
        }
    }

    fun attachUris(uris: List<Uri>) {
        addAttaches(scope, uris)
    }

    suspend fun getFunnel(stageId: Long?) = funnelRepository.findFunnelByStageId(stageId)

    /**
     * Checks only the first restriction value, so later changes are not seen.
     */
    suspend fun hasNoRestrictions(): Boolean = menuState.first() is ChatRestriction.NoRestriction

    suspend fun meetingRoomUrl(): String? {
        // Failure shows a toast; any other non-success result returns null silently.
        val result = chatRepository.fetchMeetingRoomUrl(chatId)
        if (result is LoadResult.Success) {
            return result.payload
        } else if (result is LoadResult.Failure) {
            eventFlow.emit(ToastMessage(R.string.meeting_room_error))
        }
        return null
    }

    /**
     * Any exception, including a failed cast or a failing query, turns into a null deeplink
     * instead of propagating.
     */
    suspend fun parentChatDeeplink(): Deeplink? = runCatching<Deeplink?> {
        val message = chatState.messageFlow.first()
        val chat = chatState.chatFlow.first()
        when (chat.parentEntityType) {
            ParentEntityType.INBOX_CONTACT -> {
                // A null result means no deeplink rather than an error.
                val id = InboxContactChatQuery(chat.parentEntityId).resolveResulting(getKoin())
                id?.let {
                    InboxCallTarget(it)
                }
            }

            ParentEntityType.CLIENT -> {
                val id = ClientChatQuery(chat.parentEntityId).resolveResulting(getKoin())
                id?.let {
                    InboxCallTarget(it)
                }
            }

            else -> EntityLink(message.chatId, 0L, message.id)
        }
    }.getOrNull()

    fun getUserId() = appSettings.settingsService.tokenId()

    override fun onCleared() {
        // Balances the subscription made in init.
        socketClient.chatUnsubscribe(chatId)
    }

    fun sendMessage() {
        scope.launch {
            // Waiting for the send job means the list scrolls only after it has finished, whether
            // or not the send succeeded.
            sendMessage(scope, chatId, token).join()
            chatData.jumpToBottom()
        }
    }

    /** The chat's options (visibility, lock, permissions), under the name the chat screen uses. */
    val chatOptions: StateFlow<ChatOptions> get() = messagesFlow

    /** Marks what the user has seen of the chat. */
    val readTracker: ChatReader get() = chatReadFlow

    /** The results the chat screen shows (toasts, navigation). */
    val stateFlow: Flow<RequestResult> get() = eventFlow

    /** The chat's restriction (archived, forbidden ...) and what the screen shows of it. */
    val restrictions = Restrictions()

    inner class Restrictions : Flow<ChatRestriction> by menuState {
        /** The input takes typing unless a restriction blocks the chat. */
        val inputState: Flow<Boolean> get() = menuState.map { !it.isBlocking() }

        /** The chat note's text for the banner; null hides the banner. */
        val noteState: Flow<String?> get() = note.map { it?.content }

        /** The empty state shows while access to the chat is denied. */
        val emptyState: Flow<Boolean> get() = menuState.map { it is ChatRestriction.ForbiddenRestriction }
    }

    /** Sends what the input holds. */
    val composer = Composer()

    inner class Composer {
        fun send() = sendMessage()
    }

    /** The toolbar subtitle of the chat (status, typing, members online). */
    val chatDetails: ChatSubtitle get() = chatInfo

    /** The support chat, whose opening is tracked apart from other chats. */
    val lastChatId: Long? get() = feedbackChatId

    /** Whether the tools panel under the input is open. */
    val toolsExpanded = MutableStateFlow(false)

    /** The tools panel is offered while the user may write to the chat. */
    val toolsAvailable: Flow<Boolean> get() = chatOptions.map { it.permissions.write }

    /** The files attached to the message being written. */
    val attachments: Flow<List<DecoratedItem<*>>> get() = tasks

    /** The chat's unread messages: [Unread.count] now, [Unread.countFlow] as it changes. */
    val unread = Unread()

    inner class Unread {
        val countFlow: Flow<Long> get() = chatFlow.map { it.unreadMessagesCount.toLong() }
        val count: Long get() = chatFlow.replayCache.lastOrNull()?.unreadMessagesCount?.toLong() ?: 0L
    }

    /** The preview of the message being answered or edited, above the input. */
    val composerPreview: Flow<CharSequence?> get() = messageTask.map { it?.subtitle }

    /** Replies to [task]: it shows above the input until sent or cleared. */
    fun reply(task: MessageTask) = setPendingTask(task)

    /** Edits [task]: its text fills the input. */
    fun edit(task: MessageTask) = applyMessageTask(task)

    /** A chosen mention or hashtag suggestion goes into the input; null clears the suggestions. */
    fun applySuggestion(text: MetaText?) = insertText(text)

    fun onToolsClosed() {
        toolsExpanded.value = false
    }

    fun scrollToLatest() = chatData.jumpToBottom()

    /** The preview follows [composerPreview]; nothing is loaded beforehand. */
    suspend fun loadComposerPreview() = Unit

    /** The note banner's action hides the note. */
    fun onBannerAction() = hideNote()

    /** Opens the chat's parent (a client's, a contact's or the thread's chat). */
    suspend fun openParentChat(): RequestResult =
        parentChatDeeplink()?.let { DeeplinkAction(it) } ?: ToastMessage(R.string.meeting_room_error)

    /** Widgets (note, tasks) may be managed by those who may write to the chat. */
    fun canManageWidgets(): Boolean = chatOptions.value.permissions.write

    /** The link of the chat's video meeting room; null when the server gives none. */
    suspend fun createVideoCallLink(): String? = meetingRoomUrl()

    /** Asks the screen to open the file picker; the chosen files come back through [attachUris]. */
    fun openAttachmentPicker(): RequestResult = AttachmentPickerRequest

    suspend fun hideChat() = hide()
    fun memberEvents() = addMembers()
    suspend fun changeStage(stage: Stage?): RequestResult = if (stage != null) moveToStage(stage) else DismissAction
    suspend fun changeDealState(state: DealState) = editState(state)
    suspend fun toggleMute(chat: Chat) = switchNotifications(chat)
    suspend fun togglePin(chat: Chat) = switchPin(chat)
    suspend fun archiveChat() = archive()
    suspend fun deleteChat() = delete()
    suspend fun leaveChat() = leave()

    /** The mention and hashtag suggestions for the text being written. */
    fun messages() = suggestions
}

/** The chat screen opens the file picker for this result. */
object AttachmentPickerRequest : RequestResult
