/*
 * Exposes one chat to the UI by loading it from ChatRepository, turning the result into shared
 * flows, and sending user actions back to the repository. chatResultState is the single source:
 * chatFlow keeps only successful payloads, and isLoading, title, the permission checks and
 * ChatInfoFlow are built from it. Suspend actions run the repository call under NonCancellable and
 * map its LoadResult to a RequestResult (CloseAction, BackAction or ToastMessage) for the caller
 * to act on. Fire-and-forget actions launch the call on scope and ignore the result. Socket events
 * for this chat's destruction or deletion push CloseAction into eventFlow.
 */
package chat.component

import app.ui3.BackAction
import app.ui3.CloseAction
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import android.content.Context
import android.net.Uri
import app.di2.tokenId
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.DealState
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.crm.Stage
import com.belbero.model.GlideImage
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionParameters
import com.belbero.networking.LoadResult
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.navigation.RequestResult
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.parcel.SelectionParcel
import app.chat2.ChatRepository
import app.selection.UserSelectionRequest
import app.results.loadUsers
import app.config.AppSettings
import app.route.SocketClient
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody

class CommonChatComponent(
    internal val chatId: Long,
    private val userId: Long,
    private val scopeProvider: JobScopeHolder,
) : KoinComponent, ChatController {

    private val coroutineScope = scopeProvider.job()
    private val scope = scopeProvider.dispatcher()

    /**
     * Koin's inject returns a Lazy, so each dependency is resolved on first use through the get*
     * helpers below.
     */
    private val repositoryLazy = inject<ChatRepository>()
    private val sessionLazy = inject<AppSettings>()
    private val useCasesLazy = inject<SocketClient>()
    private val contextLazy = inject<Context>()

    /**
     * Eager sharing with a replay of one starts the repository observation at construction, and
     * late collectors still receive the latest LoadResult.
     */
    override val chatResultState: SharedFlow<LoadResult<Chat>> = getChatRepository()
        .observeChatById(chatId)
        .shareIn(scope, SharingStarted.Eagerly, 1)
    /**
     * Drops every non-success result, so first() on this flow suspends until the chat has loaded
     * successfully at least once.
     */
    override val chatFlow: SharedFlow<Chat> = chatResultState
        .mapNotNull { (it as? LoadResult.Success<Chat>)?.payload }
        .shareIn(scope, SharingStarted.Eagerly, 1)
    override val isKickAllowedFlow: Flow<Boolean> = chatFlow.map { it.permissions?.kick == true }
    /**
     * Any result that is neither Success nor Failure counts as loading; distinctUntilChanged stops
     * repeated identical values from reaching the UI.
     */
    override val isLoading: Flow<Boolean> = chatResultState
        .map { it !is LoadResult.Success && it !is LoadResult.Failure }
        .distinctUntilChanged()
    override val messagesFlow: StateFlow<ChatOptions> = ChatInfoFlow(chatFlow)
        .stateIn(scope, SharingStarted.Eagerly, ChatOptions())
    override val menuState = ChatRestrictions(scope, chatResultState, getSession())
    override val chatState: ThreadComponentApi = threadComponent(userId)
    override val chatInfo = ChatSubtitle(scope, chatState, menuState, chatFlow)
    /**
     * Built only on first access and tied to coroutineScope rather than scope.
     */
    override val noteState: ChatMembersDataSource by lazy {
        ChatMembersDataSource(chatId, coroutineScope)
    }
    override val title: Flow<String> = chatFlow.map { it.name }
    override val titleState = MutableStateFlow("")
    override val imageFlow = MutableStateFlow<GlideImage?>(null)
    /**
     * Has no replay or buffer, so an emit made while nothing is collecting is dropped rather than
     * stored.
     */
    override val eventFlow = MutableSharedFlow<RequestResult>()

    init {
        // The image is read once from the first loaded chat; later chat updates do not change
        // imageFlow.
        scope.launch {
            imageFlow.value = chatFlow.first().glideImage()
        }
        // Two event shapes close the screen: a ChatEvent with CHAT_DESTROY whose trackable id is
        // this chat, or a DeleteEvent with CHAT_DELETE whose entityId is this chat. Each emit is
        // launched separately so the listener callback never suspends.
        getUseCases().listenOn(scope) { event ->
            if (event is ChatEvent && event.trackable.id == chatId && event.key == EventKey.CHAT_DESTROY) {
                scope.launch { eventFlow.emit(CloseAction) }
            }
            if (event is DeleteEvent && event.key == EventKey.CHAT_DELETE && event.entityId == chatId) {
                scope.launch { eventFlow.emit(CloseAction) }
            }
        }
    }

    private fun getContext() = contextLazy.value

    private fun getSession() = sessionLazy.value

    private fun getUseCases() = useCasesLazy.value

    private fun getChatRepository(): ChatRepository = repositoryLazy.value

    /** The repository and context under the names the action classes beside it read (EditStageTask, EditAvatarTask, InviteUsersTask, EditChatTitleTask). */
    internal val chatRepository: ChatRepository get() = getChatRepository()
    internal val context: Context get() = getContext()
    internal val titleFlow: MutableStateFlow<String> get() = titleState

    override fun kick(userId: Long) {
        // Launching with NonCancellable detaches the job from scope's Job, so the request still
        // runs to completion if scope is cancelled. The result is ignored.
        scope.launch(NonCancellable) {
            getChatRepository().kickChatMember(chatId, userId)
        }
    }

    override fun kickGroupTag(userId: Long) {
        scope.launch(NonCancellable) {
            getChatRepository().removeChatGroupTag(chatId, userId)
        }
    }

    override suspend fun groupTagActionsRights(): RightsResult {
        // Group tag actions are allowed only when the loaded chat's permissions grant kick; null
        // permissions count as false.
        return RightsResult(chatFlow.first().permissions?.kick == true)
    }

    /**
     * Example: if permissions grant transfer and the user is confirmed, not suspended and not the
     * owner, canTransfer is true, and canRemoveFromChannelEditors is true only if the chat is also
     * a channel. canKick requires kick permission plus either a deal chat, or a discussion where
     * the user is neither the session user nor the owner. The call suspends until the chat has
     * loaded.
     */
    override suspend fun userActionsRights(user: User): ChatActionRights {
        val chat = chatFlow.first()
        val tokenId = getSession().settingsService.tokenId()
        val isUserMe = tokenId == user.id
        val canTransfer = chat.permissions?.transfer == true
                && chat.ownerId != user.id
                && !user.suspended
                && user.confirmed
        return ChatActionRights(
            canTransfer = canTransfer,
            canRemoveFromChannelEditors = canTransfer && chat.channel,
            canRemoveFromManagers = chat.managerIds.contains(user.id),
            canRemoveFromDiscussionChannels = chat.chatSubtype == SubTypeChat.DISCUSSION,
            canKick = chat.permissions?.kick == true && (chat.isDeal || (chat.isDiscussion && !isUserMe && chat.ownerId != user.id)),
        )
    }

    override fun removeFromChannelEditors(userId: Long) {
        scope.launch(NonCancellable) {
            getChatRepository().removeChannelEditor(chatId, userId)
        }
    }

    override fun transferOwnership(userId: Long) {
        scope.launch(NonCancellable) {
            getChatRepository().transferChatOwnership(chatId, userId)
        }
    }

    override fun addToChannelEditors(userId: Long) {
        scope.launch(NonCancellable) {
            getChatRepository().addChannelEditor(chatId, userId)
        }
    }

    override fun isCurrentUser(userId: Long): Boolean {
        return getSession().settingsService.tokenId() == userId
    }

    override suspend fun hide(): RequestResult {
        // Only a Success result closes the screen; any other LoadResult becomes a hide-failure
        // toast.
        return when (withContext(NonCancellable) {
            getChatRepository().leaveChat(chatId)
        }) {
            is LoadResult.Success -> CloseAction
            else -> ToastMessage(ErrorRes.hideFailed)
        }
    }

    override suspend fun delete(): RequestResult {
        return when (withContext(NonCancellable) {
            // The isFavorite flag from messagesFlow's current value chooses deleteDeal when false
            // and deleteChat when true.
            if (!messagesFlow.value.isFavorite) {
                getChatRepository().deleteDeal(chatId)
            } else {
                getChatRepository().deleteChat(chatId)
            }
        }) {
            is LoadResult.Success -> CloseAction
            else -> ToastMessage(ErrorRes.deleteFailed)
        }
    }

    override suspend fun leave(): RequestResult {
        return when (withContext(NonCancellable) {
            getChatRepository().leaveChat(chatId)
        }) {
            is LoadResult.Success -> CloseAction
            else -> ToastMessage(ErrorRes.leaveFailed)
        }
    }

    override suspend fun switchNotifications(chat: Chat): RequestResult {
        return when (withContext(NonCancellable) {
            // The chat's current muted value is passed through unchanged. A success returns
            // BackAction.
            getChatRepository().updateNotifications(chat.id, chat.muted)
        }) {
            is LoadResult.Success -> BackAction
            else -> ToastMessage(ErrorRes.switchNotifications)
        }
    }

    override suspend fun switchPin(chat: Chat): RequestResult {
        return when (withContext(NonCancellable) {
            // Pinning sends the inverse of the current favorited flag, so each call toggles it.
            getChatRepository().updateFavorite(chat.id, !chat.favorited)
        }) {
            is LoadResult.Success -> BackAction
            else -> ToastMessage(ErrorRes.switchPin)
        }
    }

    override suspend fun archive(): RequestResult {
        return when (withContext(NonCancellable) {
            // When isFavorite is false, the deal state is set to ARCHIVED; when true, the chat is
            // deleted through deleteChat.
            if (!messagesFlow.value.isFavorite) {
                getChatRepository().updateDealState(chatId, DealState.ARCHIVED)
            } else {
                getChatRepository().deleteChat(chatId)
            }
        }) {
            is LoadResult.Success -> CloseAction
            else -> ToastMessage(ErrorRes.archiveFailed)
        }
    }

    override suspend fun editState(state: DealState): RequestResult {
        return when (withContext(NonCancellable) {
            getChatRepository().updateDealState(chatId, state)
        }) {
            is LoadResult.Success -> BackAction
            else -> ToastMessage(ErrorRes.editState)
        }
    }

    override suspend fun moveToStage(stage: Stage): RequestResult {
        return withContext(NonCancellable) {
            // The request carries only the target stage id inside DealRequestBody. The result is
            // mapped inside the NonCancellable block, unlike the other actions, which map it
            // outside.
            when (getChatRepository().editDeal(chatId, DealRequest(deal = DealRequestBody(stageId = stage.id)))) {
                is LoadResult.Success -> BackAction
                else -> ToastMessage(ErrorRes.moveToStage)
            }
        }
    }

    override fun removeRestriction() {
        scope.launch(NonCancellable) {
            // Reads the current restriction once. Archived, successful and failed restrictions all
            // reset the deal state to WORKING, and any other value leaves the chat unchanged.
            when (menuState.first()) {
                is ChatRestriction.ArchivedRestriction -> getChatRepository().updateDealState(
                    chatId,
                    DealState.WORKING
                )

                is ChatRestriction.SuccessfulRestriction -> getChatRepository().updateDealState(
                    chatId,
                    DealState.WORKING
                )

                is ChatRestriction.FailedRestriction -> getChatRepository().updateDealState(
                    chatId,
                    DealState.WORKING
                )

                else -> Unit
            }
        }
    }

    override suspend fun uploadImage(uri: Uri): RequestResult {
        return withContext(NonCancellable) {
            // Success returns BackAction; any other result becomes an avatar-edit toast.
            when (getChatRepository().updateAvatar(chatId, uri)) {
                is LoadResult.Success -> BackAction
                else -> ToastMessage(ErrorRes.editAvatar)
            }
        }
    }

    override fun setTitle(newTitle: String) {
        scope.launch(NonCancellable) {
            // The repository result is ignored, so a failed rename produces no message.
            getChatRepository().editTitle(chatId, newTitle)
        }
    }

    override fun addMembers(): Flow<RequestResult> {
        // The branch is chosen once, from messagesFlow's value at call time. The returned flow is
        // cold, so nothing is requested until it is collected.
        return if (messagesFlow.value.isFavorite) inviteUsersFlow() else addResponsibleFlow()
    }

    private fun inviteUsersFlow(): Flow<RequestResult> = flow {
        // The current member and group ids are sent with the deeplink so the selection screen can
        // account for existing members.
        val (memberIds, groupIds) = getChatRepository().getChatMembersIds(chatId)
        emit(DeeplinkAction(SelectionParcel(SelectionParameters.AddToChat(memberIds, groupIds))))
        val rawItems = UserSelectionRequest.loadUsers()
        val allGroups = rawItems.filterIsInstance<SelectableUser.Group>()
        // Splits the selection into groups and everything else. For example, [U1, G1, U2] gives
        // items [U1, U2] and allGroups [G1].
        val items = rawItems - allGroups
        val result = withContext(NonCancellable) {
            getChatRepository().inviteToChat(chatId, items, allGroups)
        }
        // Only a Failure emits a toast; on success the flow completes after the deeplink.
        if (result is LoadResult.Failure) emit(ToastMessage(ErrorRes.addResponsible))
    }

    private fun addResponsibleFlow(): Flow<RequestResult> = flow {
        // These ids are sent both to the selection screen and to updateResponsibles as the
        // previous responsibles.
        val userIds = getChatRepository().getResponsibleUserIds(chatId)
        emit(DeeplinkAction(SelectionParcel(SelectionParameters.AddToDeal(userIds))))
        // Only SelectableUser.User entries are kept, so groups or other selection kinds are
        // dropped before the ids are taken.
        val selectedUserIds = UserSelectionRequest.loadUsers()
            .filterIsInstance<SelectableUser.User>()
            .map { it.user.id }
        val result = withContext(NonCancellable) {
            getChatRepository().updateResponsibles(chatId, userIds, selectedUserIds)
        }
        // A failure emits the same toast as the invite path; any other result ends the flow
        // silently.
        when (result) {
            is LoadResult.Failure -> {
                emit(ToastMessage(ErrorRes.addResponsible))
            }

            else -> Unit
        }
    }
}
