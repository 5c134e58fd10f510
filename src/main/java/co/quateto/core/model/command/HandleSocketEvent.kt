/*
 * Wraps a NotificationEvent so it can travel as an ActionCommand.
 */
package co.quateto.core.model.command

import app.bridge.ActionCommand
import co.quateto.core.model.NotificationEvent

class HandleSocketEvent(
    @JvmField
    val event: NotificationEvent
) : ActionCommand
