/*
 * Holds the data and actions for one group's member screen, bound to a single group id and chat
 * id. Building the object starts fetching the group's tag in the host's coroutine scope and
 * creates a member data source that receives the host's job. Add, remove and load calls pass the
 * chat id straight to the chat repository. getMemberState reads the chat again on each call and
 * turns its permissions, owner and managers into flags for one user.
 */
package app.garsator

import app.chat2.ChatRepository
import app.chatmembers.MemberState
import app.config.AppSettings
import app.di2.tokenId
import app.navigation.TaggedCoroutineHost
import app.repository2.CustomTagRepository
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.koin.core.component.inject

internal class UserGarsaTorViewModel(
    private val groupId: Long,
    private val chatId: Long
) : TaggedCoroutineHost() {
    private val tagRepository: CustomTagRepository by inject()
    private val chatRepository: ChatRepository by inject()
    private val sessionManager: AppSettings by inject()

    /**
     * The fetch starts as soon as the object is built, and callers await it. The value is null
     * when the repository result carries no data.
     */
    val tag: Deferred<Tag?> = scope.async {
        tagRepository.fetchTagById(TagPropertyId.GroupTags, groupId).data
    }

    val members: UserGarsaTorDataSource = UserGarsaTorDataSource(chatId, groupId, job)

    /**
     * A user counts as current when their id equals the token id stored in the settings service.
     */
    fun isCurrentUser(userId: Long): Boolean =
        sessionManager.settingsService.tokenId() == userId

    suspend fun addMember(userId: Long) {
        chatRepository.addChatMember(chatId, userId)
    }

    suspend fun removeMember(userId: Long) {
        chatRepository.removeChatMember(chatId, userId)
    }

    suspend fun loadMembers(userId: Long): LoadResult<Unit> {
        return chatRepository.loadChatMember(chatId, userId)
    }

    suspend fun getMemberState(user: User): MemberState {
        chatRepository.getChat(chatId).data?.let { chat ->
            val canTransferOwnership = chat.permissions?.transfer == true && chat.ownerId != user.id && !user.suspended && user.confirmed
            return MemberState(
                chatSubtype = chat.chatSubtype,
                canTransferOwnership = canTransferOwnership,
                canTransferChannelOwnership = chat.channel && canTransferOwnership,
                isAdmin = user.id in chat.managerIds,
                isCurrentUser = user.id == sessionManager.settingsService.tokenId()
            )
        }
        // If the chat cannot be read, a default MemberState is returned instead of an error.
        return MemberState()
    }
}
