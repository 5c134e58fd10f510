/*
 * Maps a chat row to the event extras of its task, or to null, so it can be used with mapNotNull.
 */
package messenger

import app.chat3.ChatRowItem
import app.event.ItemExtras

internal object ItemMessageSelector : (ChatRowItem) -> ItemExtras? {
    override fun invoke(item: ChatRowItem): ItemExtras? = item.task.eventTask
}
