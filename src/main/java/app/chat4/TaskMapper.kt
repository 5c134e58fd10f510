/*
 * Converts a task into a chat destination, or null when the task names no usable target.
 */
package app.chat4

import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.Task

fun Task.toChatDestination() : ChatDestination? {
    val clientId = clientId
    val clientFullName = clientFullName
    // Client data wins: a task with both client id and name maps to a client even if chat fields
    // are set.
    if (clientId != null && clientFullName != null) {
        return ChatDestination.ClientDestination(
            clientId,
            clientFullName
        )
    }
    val chatId = chatId
    val chatName = chatName
    return when {
        chatId != null &&
            chatName != null -> chatId.let {
            when(chatType) {
                SubTypeChat.DEAL -> ChatDestination.DealDestination(it, chatName)
                SubTypeChat.DISCUSSION -> ChatDestination.DiscussionDestination(it, chatName)
                else -> null
            }
        }
        else -> null
    }
}
