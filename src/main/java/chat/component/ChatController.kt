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
import kotlinx.coroutines.flow.StateFlow

/**
 * Created per chat scope with the chat id and profile id, so it lives only as long as that scope.
 */
interface ChatController {

    val chatFlow: Flow<Chat?>

    val eventFlow: Flow<RequestResult>

    val isLoading: Flow<Boolean>

    val resultFlow: Flow<LoadResult<Chat>>

    val title: Flow<String>

    /**
     * This is mutable and exposed, so callers can emit results as well as collect them.
     */
    val stateFlow: MutableSharedFlow<RequestResult>

    val isKickAllowed: Flow<Boolean>

    val messagesFlow: StateFlow<ChatOptions>

    val chatState: ThreadComponent

    val noteState: ChatMembersController

    /**
     * textFlow and imageFlow are writable by callers, unlike the read-only flows above.
     */
    val textFlow: MutableStateFlow<String>

    val imageFlow: MutableStateFlow<GlideImage>

    suspend fun setImage(image: Uri): RequestResult

    fun setTitle(title: String)

    suspend fun switchMute(): RequestResult

    suspend fun getIcons(): IconIds

    suspend fun switchNotifications(chat: Chat): RequestResult

    suspend fun archive(): RequestResult

    suspend fun delate(): RequestResult

    suspend fun hide(): RequestResult

    /**
     * Unlike the suspend actions, these return no RequestResult to the caller.
     */
    fun kick(id: Long)

    fun transferOwnership(id: Long)

    fun leave()

    fun getChatAndMembersTitles(): ChatDetails?

    fun addToChannelEditors(id:Long)

    fun removeFromChannelEditors(id:Long)

    fun kickGroupTag(id: Long)

    suspend fun switchVisibility(chat: Chat): RequestResult

    fun isMe(id: Long): Boolean

    suspend fun getClickActions(user: User) : ClickActions

    suspend fun moveToStage(
        stage: Stage,
    ): RequestResult

    suspend fun changeState(state: DealState?): RequestResult

    val getChatMenu: ChatMenu
}
