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
}
