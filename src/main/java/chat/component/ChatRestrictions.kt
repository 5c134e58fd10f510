/*
 * Turns a stream of chat load results into one shared stream of ChatRestriction values, with three
 * views mapped from it. Each result is first checked against the last stored chat, and only
 * relevant changes are evaluated. A 403 failure becomes ForbiddenRestriction. Loaded deal chats
 * are mapped by deal state, and other chats by archive flag and membership. The shared flow starts
 * at once in scope and replays the latest restriction to new collectors. Collecting this object
 * collects that shared flow.
 */
package chat.component

import app.config.AppSettings
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.SubTypeChat
import com.belbero.networking.LoadResult
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transform
import retrofit2.HttpException

class ChatRestrictions(private val scope: CoroutineScope, private val chatResult: Flow<LoadResult<Chat>>, private val preferencesManager: AppSettings) : Flow<ChatRestriction> {
    private val restrictionState: SharedFlow<ChatRestriction>
    val restrictions: Flow<ChatRestriction?>
    val forbiddenFlow: Flow<ChatRestriction.ForbiddenRestriction?>
    val restrictedFlow: Flow<Boolean>
    /**
     * Holds the last chat that passed the change check and is the old side of the next comparison.
     * Only the transform writes it.
     */
    private var chat: Chat? = null
    override suspend fun collect(collector: FlowCollector<ChatRestriction>) {
        restrictionState.collect(collector)
    }

    /**
     * All three closing states block. Any other deal state gives NoRestriction.
     */
    private fun restrictionForDealState(chat: Chat): ChatRestriction {
        return if (chat.dealState == DealState.ARCHIVED) {
            /* Архивная сделка — полное ограничение */
            ChatRestriction.ArchivedRestriction(true, chat.chatSubtype)
        } else if (chat.dealState == DealState.FAILED) {
            ChatRestriction.FailedRestriction(true)
        } else if (chat.dealState == DealState.SUCCESSFUL) {
            ChatRestriction.SuccessfulRestriction(true)
        } else {
            ChatRestriction.NoRestriction
        }
    }

    /**
     * Null memberIds counts as an empty list. For example, archived = true with memberIds = null
     * gives NoRestriction, because the current profile id cannot be found.
     */
    private fun restrictionForMembership(chat: Chat): ChatRestriction {
        val currentProfile = preferencesManager.profile
        val chatContainsCurrentUser = (chat.memberIds ?: emptyList()).contains(currentProfile.id)
        val archiveRestrictionApplicable = chat.archived && chatContainsCurrentUser
        return if (archiveRestrictionApplicable) {
            /* Ограничение неполное */
            ChatRestriction.ArchivedRestriction(false, chat.chatSubtype)
        } else {
            ChatRestriction.NoRestriction
        }
    }

    /**
     * A null on either side always counts as a change, so the first result and the one after a
     * null-data result are always evaluated. For example, a deal whose archived flag alone flips
     * gives false, and nothing is emitted.
     */
    private fun hasRelevantChange(oldChat: Chat?, newChat: Chat?): Boolean {
        if (oldChat == null || newChat == null) return true
        return when (newChat.chatSubtype) {
            // Deals compare deal state, permissions and membership. Other chats also compare the archive
            // flag and member list.
            SubTypeChat.DEAL -> oldChat.permissions != newChat.permissions || oldChat.isMember != newChat.isMember
                    || oldChat.dealState != newChat.dealState
            else -> oldChat.archived != newChat.archived
                    || oldChat.memberIds != newChat.memberIds
                    || oldChat.isMember != newChat.isMember
        }
    }

    init {
        // With Eagerly and replay 1, upstream collection starts at construction and late
        // collectors get the latest restriction straight away.
        restrictionState = chatResult.transform {
                if (hasRelevantChange(chat, it.data)) {
                    // The stored chat is updated before any emit, even for a failure. If the data
                    // is null it becomes null, which forces the next result through the check.
                    chat =  it.data
                    // The 403 test covers both the Retrofit HttpException path (via the result's
                    // code) and the Ktor ResponseException status. It comes before the data
                    // branch, so Forbidden wins even when data is present.
                    if (it is LoadResult.Failure && (it.error is HttpException && it.code == 403 || it.error is ResponseException && it.error.response.status == HttpStatusCode.Forbidden)) {
                        emit(ChatRestriction.ForbiddenRestriction())
                    } else {
                        // A non-403 result with null data emits nothing, so collectors keep the
                        // last replayed value.
                        it.data?.let{
                            if (it.chatSubtype == SubTypeChat.DEAL) {
                            emit( restrictionForDealState(it))
                            } else {
                                emit( restrictionForMembership(it))
                            }
                        }
                    }
                }
            }.shareIn(scope, SharingStarted.Eagerly, 1)
        // Forbidden is left out here and exposed through forbiddenFlow.
        restrictions = restrictionState.map { r: ChatRestriction -> if (r is ChatRestriction.NoRestriction || r is ChatRestriction.ForbiddenRestriction) null else r}
        forbiddenFlow = restrictionState.map { r: ChatRestriction -> if (r is ChatRestriction.ForbiddenRestriction) r else null }
        // True for every restriction except NoRestriction, Forbidden included.
        restrictedFlow = restrictionState.map { r: ChatRestriction -> !(r is ChatRestriction.NoRestriction) }
    }
}
