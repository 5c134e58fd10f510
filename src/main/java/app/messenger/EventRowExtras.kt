package app.messenger

import app.event.ItemExtras
import app.event.ParticipantExtras
import app.extras.ActionExtras
import com.belbero.model.AbstractGlideImage
import events.MessengerEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import vi.FeedItem

/**
 * What the event rows read of any event's extras: a call or e-mail is a [FeedItem], a message
 * from an outside messenger a [MessengerEvent].
 */
internal fun ItemExtras.titleText(): Flow<String> = (this as? FeedItem)?.recipientName ?: emptyFlow()

internal fun ItemExtras.iconFlow(): Flow<AbstractGlideImage> = (this as? FeedItem)?.avatar ?: emptyFlow()

internal fun ItemExtras.avatarFlow(): Flow<AbstractGlideImage> = (this as? ActionExtras)?.avatarFlow() ?: iconFlow()

internal fun ItemExtras.isOutgoing(): Boolean = when (this) {
    is FeedItem -> isOutgoing
    is MessengerEvent -> isOutgoing()
    else -> false
}

/**
 * The users whose avatars the event row above a titled row shows at the end of its first line
 * (MessageEventItem's participants); [hidesIndicators] when that row shows none.
 */
internal fun ItemExtras.indicatorEventsIds(): List<Long> = userIds.filter { it > 0 }

internal fun ItemExtras.hidesIndicators(): Boolean = this !is ParticipantExtras || isOutgoing()
