/*
 * Returns true only when enabled, a channel is given, the item list is empty and there are unread
 * items.
 */
package app.client.activity

import co.quateto.inbox.model.InputChannel
import app.items3.DecoratedItem

internal class ChannelSelectorCoroutine {

    suspend operator fun invoke(
        isEnabled: Boolean,
        channel: InputChannel?,
        channels: List<DecoratedItem<*>>,
        hasUnread: Boolean,
    ) = isEnabled && channel != null && channels.isEmpty() && hasUnread
}
