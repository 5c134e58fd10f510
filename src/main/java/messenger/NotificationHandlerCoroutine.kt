/*
 * Sends a notification event to its registered handlers, together with the event extras of every
 * chat row listed at that moment.
 */
package messenger

import app.bridge.findHandlers
import app.bridge.handleAll
import app.chat3.ChatRowItem
import co.quateto.core.model.NotificationEvent
import app.command.NotificationCommand

internal fun MessagesDataSource.handleNotification(event: NotificationEvent) {
    // This first command, with an empty list, serves only to find handlers; when none match, the
    // item list is never read.
    val handlers = NotificationCommand(event, emptyList()).findHandlers(getKoin())
    if (handlers.isNotEmpty()) {
        update {
            val itemExtras = items.asSequence()
                .filterIsInstance<ChatRowItem>()
                .mapNotNull(ItemMessageSelector)
                .toList()
            // The extras are gathered inside update, so they match the items seen in that same
            // update.
            handlers.handleAll(NotificationCommand(event, itemExtras))
        }
    }
}
