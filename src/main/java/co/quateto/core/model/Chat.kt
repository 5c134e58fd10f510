/*
 * Serializable chat model that the chat list reads to build its display text. Preview, deal
 * summary and date methods turn stored fields into localized strings through a Context. Each
 * method reads only the instance's own fields, so they can be called in any order.
 */
package co.quateto.core.model

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.SpannedString
import app.parcel.CurrencyFormatter
import app.res.PluralIds
import app.res.StringIds
import app.ui.DateFormatter
import app.ui.TextUtils
import com.belbero.model.AssignedUser
import com.belbero.model.AvatarColor
import com.belbero.model.GlideImage
import com.belbero.model.message.LastMessage
import com.belbero.model.message.MessageKind
import com.belbero.model.properties.PropertyValue
import com.belbero.model.properties.PropertyValueSerializer
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * JSON keys are snake_case and mapped through SerialName. Every field except id, name, token and
 * avatarLetters has a default, so a payload may leave the others out. Lists default to null or
 * empty depending on the field, so callers must handle both.
 */
@Serializable
data class Chat(
    val id: Long,
    val name: String,
    val token: String,
    val archived: Boolean = false,
    @SerialName("discussion_center")
    val discussionCenter: Boolean = false,
    val channel: Boolean = false,
    @SerialName("notification_channel")
    val notificationChannel: Boolean = false,
    @SerialName("chat_subtype")
    val chatSubtype: SubTypeChat = SubTypeChat.DISCUSSION,
    val personal: Boolean = false,
    val support: Boolean = false,
    @SerialName("members_count")
    val membersCount: Int = 0,
    @SerialName("responsible_users_count")
    val responsibleUsersCount: Int? = null,
    val favorited: Boolean = false,
    val muted: Boolean = false,
    val hidden: Boolean? = null,
    val mentioned: Boolean = false,
    @SerialName("is_member")
    val isMember: Boolean = false,
    @SerialName("with_active_tasks")
    val withActiveTasks: Boolean? = null,
    @SerialName("messages_count")
    val messagesCount: Int = 0,
    @SerialName("unread_messages_count")
    val unreadMessagesCount: Int = 0,
    @SerialName("last_message_at")
    @Contextual
    val lastMessageAt: DateTime? = null,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("avatar_letters")
    val avatarLetters: String,
    @SerialName("avatar_color")
    val avatarColor: AvatarColor? = null,
    @SerialName("workspace_id")
    val workspaceId: String? = null,
    val permissions: ChatPermissions? = null,
    @SerialName("last_message")
    val lastMessage: LastMessage? = null,
    @SerialName("last_read_message_id")
    val lastReadMessageId: Long = -1,
    @SerialName("personal_interlocutor")
    val personalInterlocutor: User? = null,
    val owner: User? = null,
    @SerialName("clients_title")
    val clientsTitle: String? = null,
    @SerialName("client_ids")
    val clientIds: List<Long>? = null,
    @SerialName("organization_ids")
    val organizationIds: List<Long>? = null,
    @SerialName("product_ids")
    val productIds: List<ProductId>? = null,
    @SerialName("service_ids")
    val serviceIds: List<ProductId>? = null,
    @SerialName("deal_cost")
    val dealCost: Double = 0.0,
    @SerialName("deal_state")
    val dealState: DealState? = null,
    @SerialName("deal_stage_id")
    val dealStageId: Long? = null,
    @SerialName("owner_id")
    val ownerId: Long = -1,
    @SerialName("parent_entity_id")
    val parentEntityId: Long = -1,
    @SerialName("parent_entity_type")
    val parentEntityType: ParentEntityType? = null,
    @SerialName("first_responsible_users")
    val firstResponsibleUsers: List<AssignedUser>? = null,
    @SerialName("member_ids")
    val memberIds: List<Long>? = null,
    @SerialName("responsible_user_ids")
    val responsibleUserIds: List<Long>? = null,
    @SerialName("without_tag_member_ids")
    val withoutTagMemberIds: List<Long>? = null,
    @SerialName("group_tag_ids")
    val groupTagIds: List<Long> = emptyList(),
    @SerialName("manager_ids")
    val managerIds: List<Long> = emptyList(),
    val properties: List<@Serializable(PropertyValueSerializer::class) PropertyValue>? = null,
) {

    // A payload without chat_subtype gets the default DISCUSSION subtype, so such chats report
    // true here.
    val isDiscussion: Boolean
        get() = chatSubtype == SubTypeChat.DISCUSSION

    val isDeal: Boolean
        get() = chatSubtype == SubTypeChat.DEAL

    // The formatted amount is always present. The client title is added only when it is non-null
    // and not blank. The parts are joined with the localized center-dot separator, so a blank
    // title yields just the amount with no separator.
    fun dealInfo(context: Context): String {
        return listOfNotNull(
            CurrencyFormatter.formatAmount(dealCost),
            clientsTitle?.takeIf { it.isNotBlank() },
        ).joinToString(context.getString(StringIds.CENTER_DOT_WITH_SPACES))
    }

    /**
     * @param strip функция обрезки текста
     */
    fun formattedLastMessageContent(
        context: Context,
        query: String?,
        currentUserId: Long,
        strip: (String) -> String = { it.stripXmlTags() }
    ): CharSequence {
        // With no last message, the placeholder string is returned and no spans are built.
        val message = lastMessage ?: return context.getString(StringIds.CHAT_NO_MESSAGES)

        val sb = SpannableStringBuilder()
        // The first matching branch sets the author prefix. Integration messages get the
        // integration label, the current user's messages get the "you" label, and other users'
        // messages get their first name only outside personal chats. Any other kind or case gets
        // no prefix.
        when {
            message.kind == MessageKind.INTEGRATED -> {
                sb.append(context.getString(StringIds.INTEGRATION))
                sb.append(": ")
            }

            message.kind == MessageKind.USER && message.userId == currentUserId -> {
                sb.append(context.getString(StringIds.YOU))
                sb.append(": ")
            }

            message.kind == MessageKind.USER && !personal -> {
                // substringBefore returns the whole name when there is no space, so "Anna Smith"
                // gives "Anna" and "Anna" stays "Anna".
                sb.append(message.userName.substringBefore(" "))
                sb.append(": ")
            }
        }

        when {
            // Files take precedence over images, so at most one bracket is shown. With 3 files and
            // 2 images the result is "[3 " plus the plural form of files for 3, then "] ", and the
            // images are not mentioned.
            message.filesCount > 0 -> {
                sb.append("[")
                    .append(message.filesCount.toString()).append(" ")
                    .append(context.resources.getQuantityString(PluralIds.FILES, message.filesCount))
                sb.append("] ")
            }

            message.imagesCount > 0 -> {
                sb.append("[")
                    .append(message.imagesCount.toString()).append(" ")
                    .append(context.resources.getQuantityString(PluralIds.IMAGES, message.imagesCount))
                sb.append("] ")
            }
        }
        // Content is stripped first, then newlines become spaces to keep the preview on one line.
        // Only after that is the query highlighted, so highlight spans match the final text. Null
        // content appends an empty string after any prefix.
        sb.append(
            message.plainContent
                ?.let { strip(it).replace("\n", " ") }
                ?.let { TextUtils.highlightText(it, context, query) }
                ?: ""
        )
        // Wraps the builder as a SpannedString, which keeps the highlight spans but cannot be
        // edited further.
        return SpannedString(sb)
    }

    // A missing avatar URL becomes an empty string and a missing color becomes DEFAULT, so the
    // GlideImage never receives null.
    fun glideImage() = GlideImage(avatarUrl ?: "", avatarLetters, avatarColor ?: AvatarColor.DEFAULT)

    fun hasUnread(): Boolean = unreadMessagesCount > 0

    // Deals are active only when dealState is WORKING, whatever archived says. A null dealState
    // therefore counts as inactive. Every other subtype is active unless archived.
    val isActive: Boolean
        get() = when (chatSubtype) {
            SubTypeChat.DEAL -> dealState == DealState.WORKING
            else -> !archived
        }

    fun lastMessageDateTime(context: Context): String? {
        // Returns null when no timestamp is stored; otherwise the time is formatted relative to
        // now.
        return lastMessageAt?.run { DateFormatter.formatRelative(lastMessageAt, context) }
    }
}
