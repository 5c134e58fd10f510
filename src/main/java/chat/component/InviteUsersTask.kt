/*
 * Sends chat invitations by turning the selected entries into ids for the repository.
 */
package chat.component

import com.belbero.model.user.select.SelectableUser

class InviteUsersTask(
    private val component: CommonChatComponent,
    private val users: List<SelectableUser>,
    private val groups: List<SelectableUser.Group>,
) {
    suspend fun run() {
        component.chatRepository.inviteUsers(
            id = component.chatId,
            users = users.map {
                // A group found in users is sent as a user id, and its tag id is not checked
                // against groups.
                when (it) {
                    is SelectableUser.Group -> it.tag.id
                    is SelectableUser.User -> it.user.id
                }
            },
            groups = groups.map { it.tag.id }
        )
    }
}
