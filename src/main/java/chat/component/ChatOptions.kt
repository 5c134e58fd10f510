/*
 * Holds a chat's visibility, lock and favorite flags and its permissions; by default the chat is
 * hidden, unlocked and a favorite.
 */
package chat.component

import co.quateto.core.model.ChatPermissions

class ChatOptions(
    val isVisible: Boolean = false,
    val isLocked: Boolean = false,
    val isFavorite: Boolean = true,
    val permissions: ChatPermissions = ChatPermissions()
)
