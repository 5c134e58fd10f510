/*
 * Returns true only when the flag is set, the chat is a deal chat and the item list is empty.
 */
package messenger

import app.items3.DecoratedItem
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat

internal class DealInputGate {
    operator fun invoke(
        value: Boolean,
        chat: Chat,
        items: List<DecoratedItem<*>>
    ): Boolean {
        return value && chat.chatSubtype == SubTypeChat.DEAL && items.isEmpty()
    }
}
