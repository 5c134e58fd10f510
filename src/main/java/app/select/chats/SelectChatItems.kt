package app.select.chats

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.ui.highlightText
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.crm.Stage
import co.quateto.gap.R
import ui.select.TextSelectableItem

/**
 * A row of the chat picker: the chat's name, with the part matching the query highlighted, above
 * its interlocutor's contact (a direct chat) or its member count.
 */
internal class ChatItem private constructor(
    override val model: Chat,
    override val isMultiSelect: Boolean,
    override var decorations: Decorations,
    override val primaryText: CharSequence,
    override val secondaryText: CharSequence,
) : TextSelectableItem<Chat>() {

    override val modelId: Long = model.id

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    companion object {
        /**
         * A direct chat with oneself has no other interlocutor: its contact line stays empty.
         */
        fun create(
            chat: Chat, isMultiSelect: Boolean, query: String?, context: Context, decorations: Decorations,
            sessionId: Long, onlineProvider: OnlineProvider,
        ) = ChatItem(
            chat, isMultiSelect, decorations,
            chat.name.highlightText(context, query),
            chat.personalInterlocutor?.takeIf { it.id != sessionId }?.contact(context)
                ?: context.resources.getQuantityString(R.plurals.users, chat.membersCount, chat.membersCount),
        )
    }
}

/**
 * A row of the deal picker: the deal's name above the name of its stage.
 */
internal class DealChatItem private constructor(
    override val model: Chat,
    override val isMultiSelect: Boolean,
    override var decorations: Decorations,
    override val primaryText: CharSequence,
    override val secondaryText: CharSequence,
) : TextSelectableItem<Chat>() {

    override val modelId: Long = model.id

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    companion object {
        fun create(chat: Chat, stage: Stage?, isMultiSelect: Boolean, query: String?, context: Context, decorations: Decorations) =
            DealChatItem(chat, isMultiSelect, decorations, chat.name.highlightText(context, query), stage?.name.orEmpty())
    }
}
