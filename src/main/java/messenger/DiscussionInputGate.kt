/*
 * Returns true only when the flag is set, the chat is a discussion, there are no items and the
 * discussions feature is enabled.
 */
package messenger

import app.config.AppFeatures
import app.items3.DecoratedItem
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat

internal class DiscussionInputGate {
    operator fun invoke(
        value: Boolean,
        chat: Chat,
        items: List<DecoratedItem<*>>
    ): Boolean {
        return value && chat.chatSubtype == SubTypeChat.DISCUSSION && items.isEmpty()
                && AppFeatures.hasDiscussions()
    }
}
