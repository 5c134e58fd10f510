/*
 * Builds the subtitle text for a chat as a flow of strings. asFlow reacts to the latest
 * restriction: a forbidden restriction gives an empty string, offline mode gives the status alone,
 * and otherwise typing text wins over status. The status source is chosen from the first chat
 * value by its subtype. One-to-one discussions show interlocutor presence, group discussions show
 * member and online counts, deals show stage and cost, and threads show the parent chat name. The
 * status and typing flows are built lazily, then shared eagerly in the given scope with the last
 * value replayed.
 */
package chat.component

import android.content.Context
import co.quateto.core.misc.TypingProvider
import co.quateto.gap.R
import app.parcel.CurrencyFormatter
import app.repository2.FunnelRepository
import app.user.UserRepository
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.*
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChatSubtitle(
    private val scope: CoroutineScope,
    private val threadComponent: ThreadComponentApi,
    private val restrictions: Flow<ChatRestriction>,
    private val chat: Flow<Chat>
) : KoinComponent {
    private val context: Context by inject()

    private val threadRepository: TypingProvider by inject()
    private val presenceRepository: UserRepository by inject()
    private val stageRepository: FunnelRepository by inject()
    private val onlineProvider: OnlineProvider by inject()

    private val statusFlow by lazy {
        flow {
            // Only the first chat emission picks the branch, so a later change of subtype or
            // interlocutor does not switch the source.
            val chat = chat.first()
            val personalInterlocutor = chat.personalInterlocutor?.id
            emitAll(
                when (chat.chatSubtype) {
                    SubTypeChat.DISCUSSION -> {
                        if (personalInterlocutor != null) {
                            interlocutorStatus(personalInterlocutor)
                        } else {
                            onlineMembers()
                        }
                    }
                    SubTypeChat.DEAL -> dealStatusFlow
                    SubTypeChat.THREAD -> threadParentChatName
                }
            )
        }.shareIn(scope, SharingStarted.Eagerly, 1)
    }

    private val typingFlow by lazy {
        threadRepository
            .getFlow()
            .distinctUntilChanged()
            .map {
                // A null or empty list of typers maps to null, which lets the combined flow in
                // asFlow fall back to the status.
                if (!it.isNullOrEmpty()) {
                    val nwTypingPreFormat =
                        if (it.size < 3) it.joinToString(", ") else {
                            context.resources.getQuantityString(
                                R.plurals.typing_many,
                                it.size,
                                it.size
                            )
                        }
                    context.resources.getQuantityString(
                        R.plurals.typing,
                        it.size,
                        nwTypingPreFormat
                    )
                } else null
            }
            .shareIn(scope, SharingStarted.Eagerly, 1)
    }


    private val threadParentChatName by lazy {
        threadComponent
            .chatFlow
            .map { it.name }
    }

    /**
     * Because this is a getter, each access builds a new flow mapped over chat, which is not
     * shared.
     */
    private val dealStatusFlow: Flow<String>
        get() =
            chat
            .map { chat ->
            StringBuilder().also {
                // A missing stage id or an unknown stage adds nothing, so the text may start
                // empty.
                it.append(chat.dealStageId?.let { stageRepository.findStageById(it)?.name }.orEmpty())
                // Cost is added only when positive. With both parts set the result is "stage ·
                // amount", and with cost alone it is just the amount.
                if (chat.dealCost > 0.0) {
                    if (it.isNotEmpty()) {
                        it.append(" · ".also { it })
                    }
                    it.append(CurrencyFormatter.formatAmount(chat.dealCost))
                }
            }.toString()
        }

    /**
     * Nothing is emitted until observeUser yields a user whose lastOnline text is non-null, and
     * repeated texts are dropped.
     */
    private fun interlocutorStatus(userId: Long) =
        presenceRepository
            .observeUser(userId)
            .combine(onlineProvider.isOnline(userId)) { currentInterlocutor, online ->
                currentInterlocutor?.lastOnline(context, online)
            }
            .filterNotNull()
            .distinctUntilChanged()


    private fun onlineMembers() =
        onlineProvider.getOnlineIds().combine(chat) { onlineIds, chat ->
            val members =
                StringBuilder().run {
                    append("${chat.membersCount} ")
                    append(
                        context.resources.getQuantityString(
                            R.plurals.members,
                            chat.membersCount
                        )
                    )
                }.toString()
            // Number of chat members currently online
            val online = (chat.memberIds?.orEmpty()?.intersect(onlineIds)?.count() ?: 0)
                .let { (if (it > 0) context.getString(R.string.online_members, it) else "") }
            // The online part counts member ids found in the online set. When that count is zero
            // it is empty, so only the member count is shown.
            if (online.isNotEmpty()) {
                "$members, $online"
            } else {
                members
            }
        }

    fun asFlow(online: Boolean = true) =
        restrictions.transformLatest {
            when {
                it is ChatRestriction.ForbiddenRestriction -> {
                    emit("")
                }
                // When online is false, the typing text is never combined in.
                online.not() -> emitAll(statusFlow)
                else -> emitAll(
                    typingFlow
                        .combine(statusFlow) { typing, status ->
                            if (!typing.isNullOrEmpty()) typing else status.orEmpty()
                        }
                )
            }
    }

}
