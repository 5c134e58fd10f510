/*
 * Chat transform that replaces a chat's memberIds and groupTagIds with the ids from a loaded
 * ChatMembers payload. All other fields are copied unchanged.
 */
package app.chat2

import co.quateto.core.model.Chat
import co.quateto.core.model.ChatMembers
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import com.belbero.networking.LoadResult

internal class SetChatMembersUpdate(
    private val result: LoadResult.Success<ChatMembers>,
) : (Chat) -> Chat {

    override fun invoke(chat: Chat): Chat {
        // Ids keep the payload's order, and an empty payload list clears the matching id list.
        val members =
            result.payload.members.map(User::id)
        val groupTags =
            result.payload.groupTags.map(Tag::id)
        return chat.copy(
            memberIds = members,
            groupTagIds = groupTags
        )
    }
}
