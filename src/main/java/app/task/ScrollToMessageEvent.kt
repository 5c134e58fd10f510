/*
 * Event that carries one message id through the app's Event type.
 */
package app.task

import app.events.Event

data class ScrollToMessageEvent(val messageId: Long) : Event
