/*
 * Thread and chat ids default to -1, and the counts start at zero.
 */
package app.thread

data class ThreadTaskData(
    val threadId: Long = -1L,
    val chatId: Long = -1L,
    val messagesCount: Int = 0,
    val unreadMessagesCount: Int = 0
)
