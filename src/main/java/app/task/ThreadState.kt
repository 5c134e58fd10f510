/*
 * Pairs a thread id with observable, replaceable thread data. chatId reads the flow's current
 * value, so it stays -1 until data with a chat id is set.
 */
package app.task

import kotlinx.coroutines.flow.MutableStateFlow

class ThreadState(
	val threadId: Long,
	val threadData: MutableStateFlow<ThreadTaskData> = MutableStateFlow(ThreadTaskData())
) {
	constructor(threadId: Long, chatId: Long, messagesCount: Int, unreadMessagesCount: Int)
			: this(threadId, MutableStateFlow(ThreadTaskData(chatId, messagesCount, unreadMessagesCount)))

	val chatId: Long
		get() = threadData.value.chatId
}
