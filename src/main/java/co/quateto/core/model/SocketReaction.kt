/*
 * Holds the reaction code a user placed on a message.
 */
package co.quateto.core.model

class SocketReaction(
	val userId: Long,
	val messageId: Long,
	val code: String,
)
