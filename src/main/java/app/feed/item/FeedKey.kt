/*
 * Identifies a feed item's subject, where id is the chat, task or client id depending on the
 * subtype.
 */
package app.feed.item

sealed class FeedKey(val id: Long) {

    data class ChatKey(private val chatId: Long) : FeedKey(chatId)

    data class TaskKey(private val taskId: Long, private val chatId: Long) : FeedKey(taskId)

    data class PhoneKey(private val clientId: Long, private val phone: String) : FeedKey(clientId)
}
