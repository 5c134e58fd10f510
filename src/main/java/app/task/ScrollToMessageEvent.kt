package app.task

import events.UiEvent

/**
 * UI event naming the id of the message to scroll to.
 */
data class ScrollToMessageEvent(val messageId: Long) : UiEvent
