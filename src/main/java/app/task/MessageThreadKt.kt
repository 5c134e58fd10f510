/*
 * Wraps a message's thread id in a ThreadState, or returns null when there is no thread.
 */
package app.task

import com.belbero.model.message.Message

fun Message.asThreadState(): ThreadState? {
	val threadId = threadId ?: return null
	return ThreadState(threadId = threadId)
}
