/*
 * Same check as the deal gate: true only for a set flag, a deal-subtype chat and no items.
 */
package messenger

import app.items3.DecoratedItem
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat

internal class DealInputGateAlt {
    operator fun invoke(
        value: Boolean,
        chat: Chat,
        items: List<DecoratedItem<*>>
    ): Boolean {
        return value && chat.chatSubtype == SubTypeChat.DEAL && items.isEmpty()
    }
}
