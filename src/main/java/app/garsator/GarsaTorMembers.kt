package app.garsator

import app.chat2.ChatRepository
import app.items2.UserItem
import app.items3.DecoratedItem
import co.quateto.core.misc.OnlineProvider
import app.user.UserRepository
import com.belbero.model.user.User
import com.belbero.networking.LoadResult

/** Gives [userId] editor rights (makes them an admin) in chat [chatId]. */
internal suspend fun ChatRepository.addChatMember(chatId: Long, userId: Long): LoadResult<Unit> =
    addChannelEditor(chatId, userId)

/** Takes [userId]'s editor rights in chat [chatId] away. */
internal suspend fun ChatRepository.removeChatMember(chatId: Long, userId: Long): LoadResult<Unit> =
    removeChannelEditor(chatId, userId)

/** Takes [userId] out of chat [chatId]'s members. */
internal suspend fun ChatRepository.loadChatMember(chatId: Long, userId: Long): LoadResult<Unit> =
    kickChatMember(chatId, userId)

/** A page of [per] members of group tag [tagId], after user [userId] (from the start when null). */
internal suspend fun UserRepository.fetchByTagId(tagId: Long, per: Int, userId: Long?): LoadResult<List<User>> =
    byTagId(tagId, per, userId)

/** Row tap and long press of member rows. */
internal fun UserItem.Companion.createFactory(onClick: (UserItem) -> Unit, onLongClick: (UserItem) -> Unit) =
    create(onClick, onLongClick)

/** Rows of [users] with their role among the owner and the managers (editors) of the chat. */
internal fun UserItem.Companion.createItems(
    users: List<User>,
    onlineProvider: OnlineProvider,
    currentUserId: Long,
    ownerId: Long,
    managerIds: List<Long>,
): List<DecoratedItem<*>> = createEditorItems(users, onlineProvider, currentUserId, ownerId, managerIds)
