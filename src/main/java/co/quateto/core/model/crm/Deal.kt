/*
 * Holds one deal as decoded from JSON and converts it to and from the generic Chat model, so deals
 * can be handled alongside other chats. A round trip through toChat and fromChat keeps the shared
 * fields but loses deal-only data.
 */
package co.quateto.core.model.crm

import co.quateto.core.model.Chat
import co.quateto.core.model.ChatPermissions
import co.quateto.core.model.DealState
import co.quateto.core.model.SubTypeChat

import com.belbero.model.AssignedUser

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import org.joda.time.DateTime

@Serializable
data class Deal(
    val id: Long,
    val name: String,
    @SerialName("is_member") val isMember: Boolean,
    val favorite: Boolean,
    val muted: Boolean,
    val mentioned: Boolean?,
    @SerialName("unread_messages_count") val unreadMessagesCount: Int,
    @SerialName("with_active_tasks") val withActiveTasks: Boolean?,
    @SerialName("last_message_at") @Contextual val lastMessageAt: DateTime,
    val permissions: ChatPermissions,
    @SerialName("deal_cost") val dealCost: Double,
    @SerialName("deal_stage_id") val dealStageId: Long,
    @SerialName("deal_state") val dealState: DealState,
    @SerialName("deal_number") val dealNumber: String,
    @SerialName("clients_title") val clientsTitle: String,
    @SerialName("responsible_users_count") val usersCount: Int,
    @SerialName("first_responsible_users") val previewUsers: List<AssignedUser>,
    @SerialName("note_content") val noteContent: String,
) {

    /**
     * Drops dealNumber and noteContent and turns a null mentioned into false; token and
     * avatarLetters are always empty, since a deal carries neither.
     */
    fun toChat() = Chat(
        id = id,
        name = name,
        token = "",
        mentioned = mentioned ?: false,
        chatSubtype = SubTypeChat.DEAL,
        unreadMessagesCount = unreadMessagesCount,
        responsibleUsersCount = usersCount,
        favorited = favorite,
        muted = muted,
        isMember = isMember,
        withActiveTasks = withActiveTasks,
        lastMessageAt = lastMessageAt,
        avatarLetters = "",
        permissions = permissions,
        clientsTitle = clientsTitle,
        firstResponsibleUsers = previewUsers,
        dealCost = dealCost,
        dealState = dealState,
        dealStageId = dealStageId,
    )

    companion object {
        // Fills each nullable Chat field with a fallback: the current time, default permissions,
        // an empty title and user list, zero users, WORKING state and stage id -1. dealNumber and
        // noteContent are always blank here. For example, Deal.fromChat(d.toChat()) for a deal
        // with number "42" and mentioned null gives back number "", empty noteContent and
        // mentioned false. Because the time fallback is DateTime.now(), two calls on the same Chat
        // can give Deals that differ in lastMessageAt.
        fun fromChat(chat: Chat) = Deal(
            id = chat.id,
            name = chat.name,
            isMember = chat.isMember,
            favorite = chat.favorited,
            muted = chat.muted,
            mentioned = chat.mentioned,
            unreadMessagesCount = chat.unreadMessagesCount,
            withActiveTasks = chat.withActiveTasks,
            lastMessageAt = chat.lastMessageAt ?: DateTime.now(),
            permissions = chat.permissions ?: ChatPermissions(),
            clientsTitle = chat.clientsTitle ?: "",
            usersCount = chat.responsibleUsersCount ?: 0,
            previewUsers = chat.firstResponsibleUsers ?: emptyList(),
            dealCost = chat.dealCost,
            dealState = chat.dealState ?: DealState.WORKING,
            dealStageId = chat.dealStageId ?: -1,
            dealNumber = "",
            noteContent = ""
        )
    }
}
