/*
 * Turns one stored message and its external-channel record into the messenger event, contact and
 * participant views. Direction, delivery state, channel color and participant ids are fixed when
 * the object is built. Names, avatar and icon are flows built from two mutable state flows, users
 * and contactState, which other code fills in later. While contactState holds null, most
 * contact-based flows emit nothing.
 */
package messenger2

import androidx.core.net.toUri
import app.inbox.view.ContactAvatarImage
import com.belbero.model.AbstractGlideImage
import com.belbero.model.ResourcePlaceholderGlideImage
import com.belbero.model.inbox.ExternalMessage
import com.belbero.model.inbox.ExternalMessageStatus
import com.belbero.model.inbox.InboxChannel
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxContactKind
import com.belbero.model.inbox.MessageDirection
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.model.user.User
import events.ContactEvent
import events.DeliveryState
import events.ExternalLink
import events.MessengerEvent
import events.ParticipantEvent
import inbox.ChannelColors
import app.inbox.MessageIcons
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import app.ui.awaitFirst

class MessengerEventTask(
    val message: Message,
    val externalMessage: ExternalMessage,
    val channel: InboxChannel?,
    val muted: Boolean
) : MessengerEvent, ContactEvent, ParticipantEvent {

    override val users = MutableStateFlow<List<User>>(emptyList())
    /**
     * Starts as null, and every contact-based flow reads from it, so nothing contact-specific
     * appears until another holder of this object sets a contact.
     */
    internal val contactState = MutableStateFlow<InboxContact?>(null)

    override val contactName = contactState.mapNotNull { it?.displayName() }
    /**
     * The branch is chosen once, at construction. With userId 1 and OUTGOING, the avatar is the
     * contact channel's avatar URL with a placeholder for the contact kind, falling back to
     * Telegram for other or null kinds. Any other userId waits for a matching user in users. With
     * userId 1 and not outgoing, the avatar is built from the contact, even while it is null.
     */
    override val avatar: Flow<AbstractGlideImage> = when {
        message.userId == 1L && externalMessage.direction == MessageDirection.OUTGOING ->
            contactState.map { contact ->
                ResourcePlaceholderGlideImage(
                    url = contact?.inboxChannel?.avatarUrl ?: "",
                    placeholderRes = when (contact?.kind) {
                        InboxContactKind.INSTAGRAM -> MessageIcons.avatarInstagram
                        InboxContactKind.AVITO -> MessageIcons.avatarAvito
                        InboxContactKind.VK -> MessageIcons.avatarVk
                        else -> MessageIcons.avatarTelegram
                    }
                )
            }

        message.userId != 1L ->
            users.mapNotNull { users -> users.firstOrNull { it.id == message.userId }?.glideImage() }

        else ->
            contactState.map { ContactAvatarImage(it) }
    }

    /**
     * take(1) makes the icon emit the first non-null kind's icon and then complete, so later
     * contact changes are ignored.
     */
    override val iconRes = contactState
        .mapNotNull { it?.kind?.iconRes }
        .take(1)

    override val externalId = externalMessage.id

    /**
     * For example, userId 5 gives [5], while 0 or any negative id gives an empty list.
     */
    override val participantIds = message.userId.takeIf { it > 0L }?.let { listOf(it) } ?: emptyList()

    private val outgoing = externalMessage.direction == MessageDirection.OUTGOING

    override fun isOutgoing() = outgoing

    /**
     * Outgoing messages name the matching user, with status, from users. Incoming messages name
     * the contact.
     */
    override val senderName = flow {
        if (outgoing) {
            emitAll(users.mapNotNull { users ->
                users.firstOrNull { it.id == message.userId }?.nameWithStatus()
            })
        } else {
            emitAll(contactState.mapNotNull { it?.displayName() })
        }
    }

    override val receiverName = flow {
        if (outgoing) {
            emitAll(contactState.mapNotNull { it?.displayName() })
        } else {
            // Emits a single value, which is an empty string when there is no channel.
            emit(channel?.name ?: "")
        }
    }

    override val showsSender = isOutgoing() || muted

    override val sentByUser = isOutgoing()

    /**
     * The when has no else, so adding a status constant stops compilation until it is mapped here.
     */
    override val deliveryState = when (externalMessage.status) {
        ExternalMessageStatus.SENDING -> DeliveryState.IN_PROGRESS
        ExternalMessageStatus.SENT -> DeliveryState.DELIVERED
        ExternalMessageStatus.READ -> DeliveryState.READ
        ExternalMessageStatus.FAILED -> DeliveryState.ERROR
    }

    override val channelColor = when (message.kind) {
        MessageKind.WHATSAPP,
        MessageKind.PERSONAL_WHATSAPP -> ChannelColors.WHATSAPP
        MessageKind.TELEGRAM -> ChannelColors.TELEGRAM
        MessageKind.INSTAGRAM -> ChannelColors.INSTAGRAM
        MessageKind.AVITO -> ChannelColors.AVITO
        MessageKind.VK -> ChannelColors.VK
        else -> ChannelColors.DEFAULT
    }

    /**
     * Only Instagram messages get a link. The contact's username becomes both the link text and
     * the profile path, and the result is null when there is no username.
     */
    override suspend fun contactLink(): ExternalLink? {
        return when {
            message.kind != MessageKind.INSTAGRAM -> null

            else -> contactState.awaitFirst()?.username?.let {
                ExternalLink(
                    text = it,
                    uri = "https://www.instagram.com/${it}".toUri()
                )
            }
        }
    }

    override suspend fun participantLink(): ExternalLink? {
        return when {
            message.kind != MessageKind.INSTAGRAM -> null
            // Only outgoing messages with userId 1 pass this check. They link to the contact
            // channel's name as the Instagram profile.
            !isOutgoing() || message.userId != 1L -> null

            else -> contactState.awaitFirst()?.inboxChannel?.name?.let {
                ExternalLink(
                    text = it,
                    uri = "https://www.instagram.com/${it}".toUri()
                )
            }
        }
    }
}
