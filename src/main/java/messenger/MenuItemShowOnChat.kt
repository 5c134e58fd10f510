/*
 * Makes the menu item visible for any chat; the chat is not inspected.
 */
package messenger

import android.view.MenuItem
import co.quateto.core.model.Chat

internal class MenuItemShowOnChat(private val item: MenuItem) {
    suspend operator fun invoke(value: Chat) {
        item.isVisible = true
    }
}
