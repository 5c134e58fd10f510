/*
 * Gives a message with a parent id a ParentMessageChannel, and returns null otherwise.
 */
package app.task

import com.belbero.model.message.Message

fun Message.asParentSource(): ParentSource? {
	val parentId = parentMessageId ?: return null
	return ParentMessageChannel(id = parentId)
}
