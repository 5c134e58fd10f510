/*
 * Holds a thread's chat id and message counts, with defaults of chat id -1 and zero counts.
 */
package app.task

data class ThreadTaskData(
	val chatId: Long = -1,
	val messagesCount: Int = 0,
	val unreadMessagesCount: Int = 0
)
