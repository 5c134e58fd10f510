/*
 * Calls setReaction with the message, the reaction and the id currently held in userStore.
 */
package app.chat2

suspend fun MessageRepository.removeReactionRequest(messageId: Long, reaction: String) {
    val authedUser = userStore.value.id
    setReaction(messageId, reaction, authedUser)
}
