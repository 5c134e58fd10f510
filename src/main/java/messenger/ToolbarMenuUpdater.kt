/*
 * Toggles two toolbar items by chat subtype. The first shows only for thread chats and gets a
 * muted or unmuted icon, even while hidden. The second shows for every other subtype.
 */
package messenger

import android.view.MenuItem
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat

internal class ToolbarMenuUpdater(
    private val menuItem: MenuItem,
    private val otherMenuItem: MenuItem
) {
    suspend operator fun invoke(chat: Chat) {
        menuItem.apply {
            isVisible = chat.chatSubtype == SubTypeChat.THREAD
            setIcon(
                if (chat.muted) {
                    DrawableRes.ic_muted
                } else {
                    DrawableRes.ic_unmuted
                }
            )
        }
        otherMenuItem.isVisible = chat.chatSubtype != SubTypeChat.THREAD
    }
}
