package events

import android.net.Uri
import app.event.ItemExtras
import app.extras.SenderExtras
import app.extras.StatusExtras
import com.belbero.model.AbstractGlideImage
import kotlinx.coroutines.flow.Flow

/** Delivery state of a message sent to an outside messenger. */
enum class DeliveryState { IN_PROGRESS, DELIVERED, READ, ERROR }

/** A link shown on an external message: the [text] and the [uri] it opens. */
data class ExternalLink(val text: String, val uri: Uri)

/** An event message with an outside contact: the contact's shown name. */
interface ContactEvent {
    val contactName: Flow<String>
}

/** An event message with users of the company taking part. */
interface ParticipantEvent : ItemExtras {
    val participantIds: List<Long>

    override val userIds: List<Long> get() = participantIds
}

/**
 * The extras of a message exchanged with an outside messenger (WhatsApp, Telegram, Instagram ...):
 * who sent it to whom, its avatar and icon, and its delivery state.
 */
interface MessengerEvent : ItemExtras, SenderExtras, StatusExtras {
    val avatar: Flow<AbstractGlideImage>
    val iconRes: Flow<Int>
    val externalId: Long
    val senderName: Flow<String>
    val receiverName: Flow<String>
    val showsSender: Boolean
    val sentByUser: Boolean
    val deliveryState: DeliveryState
    val channelColor: Int

    fun isOutgoing(): Boolean
    suspend fun contactLink(): ExternalLink?
    suspend fun participantLink(): ExternalLink?

    override fun avatarFlow() = avatar
    override fun senderName() = senderName
    override fun receiverName() = receiverName
    override fun iconFlow() = iconRes

    /** Sent from the company to the outside contact. */
    override val isGroupMessage: Boolean get() = isOutgoing()
    override val isReply: Boolean get() = showsSender
    override val isStatusVisible: Boolean get() = sentByUser
    override fun statusIcon() = channelColor
}
