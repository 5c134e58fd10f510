/*
 * Declares what one chat's controller offers: read-only flows for the chat, its loading state,
 * title, menu, note and member data, plus actions on the chat and its members. Suspend actions
 * report their outcome as a RequestResult. Kick, transferOwnership and the other plain methods
 * return nothing, so a caller gets no direct result from them.
 */
package chat.component

import android.net.Uri
import app.navigation.RequestResult
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.crm.Stage
import com.belbero.model.GlideImage
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ChatController {

    val chatFlow: SharedFlow<Chat>

    /**
     * Mutable, so both the implementation and its callers can emit RequestResult events into this
     * flow.
     */
    val eventFlow: MutableSharedFlow<RequestResult>

    val isLoading: Flow<Boolean>

    val chatResultState: SharedFlow<LoadResult<Chat>>

    val title: Flow<String>

    val isKickAllowedFlow: Flow<Boolean>

    val messagesFlow: StateFlow<ChatOptions>

    val chatState: ThreadComponentApi

    val noteState: ChatMembersDataSource

    val menuState: ChatRestrictions

    val chatInfo: ChatSubtitle

    /**
     * titleState and imageFlow are writable by callers, unlike the read-only flows above.
     */
    val titleState: MutableStateFlow<String>

    val imageFlow: MutableStateFlow<GlideImage?>

    suspend fun uploadImage(uri: Uri): RequestResult

    fun setTitle(newTitle: String)

    suspend fun groupTagActionsRights(): RightsResult

    suspend fun switchNotifications(chat: Chat): RequestResult

    suspend fun archive(): RequestResult

    suspend fun delete(): RequestResult

    suspend fun hide(): RequestResult

    suspend fun leave(): RequestResult

    fun kick(userId: Long)

    fun transferOwnership(userId: Long)

    fun addToChannelEditors(userId: Long)

    fun removeFromChannelEditors(userId: Long)

    fun kickGroupTag(userId: Long)

    fun removeRestriction()

    /**
     * Returns a Flow rather than a single result, so adding members can yield several
     * RequestResult values over time.
     */
    fun addMembers(): Flow<RequestResult>

    suspend fun switchPin(chat: Chat): RequestResult

    fun isCurrentUser(userId: Long): Boolean

    /**
     * Works out, per member, which of the rights in ChatActionRights the current user holds over
     * the given user.
     */
    suspend fun userActionsRights(user: User): ChatActionRights

    suspend fun moveToStage(
        stage: Stage,
    ): RequestResult

    suspend fun editState(state: DealState): RequestResult
}

/** Whether the current user may act on the chat's group tags. */
class RightsResult(val canKick: Boolean)

/** What the current user may do with one member of the chat. */
class ChatActionRights(
    val canTransfer: Boolean,
    val canRemoveFromChannelEditors: Boolean,
    val canRemoveFromManagers: Boolean,
    val canRemoveFromDiscussionChannels: Boolean,
    val canKick: Boolean,
)
