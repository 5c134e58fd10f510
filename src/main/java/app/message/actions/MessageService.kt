/*
 * Declares the suspending operations available on chat messages. Most report a RequestResult,
 * while reactions and the long-press menu come back as plain lists.
 */
package app.message.actions

import app.navigation.RequestResult
import com.belbero.model.message.Message
import com.belbero.model.message.UserReaction

interface MessageService {
    suspend fun deleteMessage(message: Message): RequestResult
    suspend fun editMessage(message: Message, text: String): RequestResult
    suspend fun pinMessage(message: Message): RequestResult
    suspend fun forwardMessage(message: Message): RequestResult
    suspend fun fetchMessageById(id: String): RequestResult
    suspend fun markMessageRead(message: Message): RequestResult
    /**
     * Unlike the other calls, this returns the reactions themselves; onlyCache is passed through
     * to the implementation.
     */
    suspend fun getReactions(message: Message, onlyCache: Boolean): List<UserReaction>
    suspend fun addReaction(message: Message, reaction: String): RequestResult
    suspend fun removeReaction(message: Message, reaction: String): RequestResult
    /** The long-press menu of [message]; [isSelf] when it is the current user's own. */
    suspend fun getMenu(message: Message, isSelf: Boolean): List<app.messenger.ui.MessageMenuDialog.Item>
}
