package app.command

import app.bridge.ActionCommand
import app.event.ItemExtras
import co.quateto.core.model.NotificationEvent

/**
 * A notification [event] passed to the handlers of the event [items] on screen: each handler
 * updates the items the event concerns.
 */
class NotificationCommand(
    val event: NotificationEvent,
    val items: List<ItemExtras>,
) : ActionCommand
