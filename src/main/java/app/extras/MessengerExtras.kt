package app.extras

import app.event.ItemExtras
import com.belbero.model.AbstractGlideImage
import kotlinx.coroutines.flow.Flow

/**
 * The extras of a message from an outside messenger as its row (app.messenger.MessageItem) reads
 * them; events.MessengerEvent implements them. The avatar, which a tap on it hands to the screen.
 */
interface ActionExtras : ItemExtras {
    fun avatarFlow(): Flow<AbstractGlideImage>
}

/**
 * Who sent the message to whom. A message sent from the company ([isGroupMessage]) carries the
 * messenger's icon on the receiver's name, an incoming one on the sender's; [isReply] shows the
 * receiver's name too.
 */
interface SenderExtras : ActionExtras {
    val isGroupMessage: Boolean
    val isReply: Boolean

    fun senderName(): Flow<String>

    fun receiverName(): Flow<String>

    fun iconFlow(): Flow<Int>
}

/**
 * The delivery status of a message sent from the company: shown when [isStatusVisible], its
 * delivered/read icons tinted with [statusIcon] (a colour resource).
 */
interface StatusExtras : ItemExtras {
    val isGroupMessage: Boolean
    val isStatusVisible: Boolean

    fun statusIcon(): Int
}
