package app.chat.discussion

import android.content.Context
import android.net.Uri
import app.chat.R
import app.chat2.ChatRepository
import app.navigation.RequestResult
import app.parcel.EntityLink
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import app.ui4.copyToLocal
import chat.component.CanEditPermissionFlow
import chat.component.ChatController
import chat.component.ChatMembersDataSource
import chat.component.ChatOptions
import chat.component.ChatSubtitle
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.model.AvatarColor
import com.belbero.model.GlideImage
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The discussion details screen's state and actions, over the chat's [ChatController] (the chat
 * scope's component): header (avatar, title), members, group tags, archive and leave.
 */
@OptIn(FlowPreview::class)
class DiscussionDetailsPresenter(private val controller: ChatController) : KoinComponent {

    private val context: Context by inject()
    private val chatRepository: ChatRepository by inject()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The edited title, sent to the server once typing pauses. */
    private val editedTitle = MutableStateFlow<String?>(null)

    val chat: Flow<Chat> = controller.chatFlow

    val loading: Flow<Boolean> = controller.isLoading

    val avatar: Flow<GlideImage?> = controller.imageFlow

    /** The header's title field: the chat's name as the server holds it. */
    val title: Flow<CharSequence> = controller.title.distinctUntilChanged()

    /** The error under the title field; null while the typed title is valid. */
    val titleError = MutableStateFlow<CharSequence?>(null)

    val toolbarTitle: Flow<CharSequence> = controller.chatFlow.map { context.getString(R.string.discussion_details_title) }

    val header: ChatSubtitle = controller.chatInfo

    val canEdit: Flow<Boolean> = CanEditPermissionFlow(controller.chatFlow)

    val options: StateFlow<ChatOptions> = controller.messagesFlow

    /** The add-members row, the group tags and the members of the chat. */
    val members: ChatMembersDataSource = controller.noteState

    /** Results to show (toasts, screens to open, closing after leave or archive). */
    val actions: Flow<RequestResult> = controller.eventFlow

    init {
        editedTitle
            .filterNotNull()
            .debounce(TITLE_DEBOUNCE_MS)
            .distinctUntilChanged()
            .onEach { value ->
                // A title equal to the chat's current name is not sent again
                if (value != controller.chatFlow.first().name) {
                    controller.setTitle(value)
                }
            }
            .launchIn(scope)
    }

    /**
     * A blank title shows the field's error and is not sent.
     */
    fun onTitleChanged(value: String) {
        if (value.isBlank()) {
            titleError.value = context.getString(R.string.discussion_title_empty)
        } else {
            titleError.value = null
            editedTitle.value = value.trim()
        }
    }

    /**
     * The picked picture goes up from a local copy (the upload reads it as a file); once the server
     * has it, the header shows it (the avatar flow is set only from the first loaded chat otherwise).
     */
    suspend fun onImagePicked(uri: Uri): RequestResult {
        val local = uri.copyToLocal(context) ?: uri
        val result = controller.uploadImage(local)
        if (result !is ToastMessage) {
            val chat = controller.chatFlow.first()
            controller.imageFlow.value = GlideImage(local.toString(), chat.avatarLetters, chat.avatarColor ?: AvatarColor.DEFAULT)
        }
        return result
    }

    fun isCurrentUser(userId: Long): Boolean = controller.isCurrentUser(userId)

    /**
     * What the current user may do with [user] in this chat.
     */
    suspend fun getUserActions(user: User): MemberPermissions {
        val chat = controller.chatFlow.first()
        val rights = controller.userActionsRights(user)
        return MemberPermissions(
            canDirectChat = !controller.isCurrentUser(user.id),
            canManageAdmin = rights.canTransfer,
            isAdmin = rights.canRemoveFromManagers,
            canRemove = rights.canKick,
            hasDeals = chat.isDeal && user.id in chat.responsibleUserIds.orEmpty(),
        )
    }

    suspend fun getTagPermissions(): TagPermissions =
        TagPermissions(canRemove = controller.groupTagActionsRights().canKick)

    /**
     * Opens the direct chat with [userId]: a chat with that user alone and no name.
     */
    fun openDirectChat(userId: Long) {
        scope.launch {
            val result = chatRepository.createChat(
                ChatRequest(ChatData(null, SubTypeChat.DISCUSSION, listOf(userId)))
            )
            if (result is LoadResult.Success) {
                controller.eventFlow.emit(DeeplinkAction(EntityLink(result.payload.id)))
            }
        }
    }

    /**
     * Makes [userId] an admin (an editor of the chat), or takes the role away when they have it.
     */
    fun toggleAdmin(userId: Long) {
        scope.launch {
            if (userId in controller.chatFlow.first().managerIds) {
                controller.removeFromChannelEditors(userId)
            } else {
                controller.addToChannelEditors(userId)
            }
        }
    }

    /**
     * Takes [userId] off the deal's responsible users before they leave it.
     */
    fun reassignDeals(userId: Long) {
        scope.launch {
            val chat = controller.chatFlow.first()
            val previous = chat.responsibleUserIds.orEmpty()
            chatRepository.updateResponsibles(chat.id, previous, previous - userId)
        }
    }

    fun removeMember(userId: Long) = controller.kick(userId)

    fun removeTag(tagId: Long) = controller.kickGroupTag(tagId)

    fun addMembers(): Flow<RequestResult> = controller.addMembers()

    suspend fun archive(): RequestResult = controller.archive()

    suspend fun leave(): RequestResult = controller.leave()

    fun onDestroy() {
        scope.cancel()
    }

    /** What the current user may do with one member. */
    class MemberPermissions(
        val canDirectChat: Boolean,
        val canManageAdmin: Boolean,
        val isAdmin: Boolean,
        val canRemove: Boolean,
        val hasDeals: Boolean,
    ) {
        val hasActions: Boolean get() = canDirectChat || canManageAdmin || canRemove
    }

    /** What the current user may do with the chat's group tags. */
    class TagPermissions(val canRemove: Boolean)

    private companion object {
        const val TITLE_DEBOUNCE_MS = 700L
    }
}

/** The header's subtitle: members and who is online, with typing shown only when [online]. */
fun ChatSubtitle.subtitle(online: Boolean): Flow<CharSequence> = asFlow(online).map { it }
