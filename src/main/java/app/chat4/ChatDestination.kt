/*
 * Models the three places a chat can point to, each carrying an id, a name and fixed icon and
 * title resources.
 */
package app.chat4

import resources.ItemDrawables
import resources.TitleIds

sealed class ChatDestination {
    abstract val id: Long
    abstract val name: String
    abstract val iconRes: Int
    abstract val titleRes: Int

    class ClientDestination(override val id: Long, override val name: String) : ChatDestination() {
        /**
         * Computed on each read from ItemDrawables, not stored per instance; titleRes does the
         * same from TitleIds.
         */
        override val iconRes: Int get() = ItemDrawables.client
        override val titleRes: Int get() = TitleIds.client
    }

    class DealDestination(override val id: Long, override val name: String) : ChatDestination() {
        override val iconRes: Int get() = ItemDrawables.deal
        override val titleRes: Int get() = TitleIds.deal
    }

    class DiscussionDestination(override val id: Long, override val name: String) : ChatDestination() {
        override val iconRes: Int get() = ItemDrawables.discussion
        override val titleRes: Int get() = TitleIds.discussion
    }
}
