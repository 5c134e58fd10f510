package app.select.chats

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.ui.highlightText
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.gap.R
import ui.select.TextSelectableItem

/**
 * A selectable chat row: the chat's name, with matches of the query highlighted, over its member
 * count.
 */
internal class ChatItem(
    override val model: Chat,
    override val isMultiSelect: Boolean,
    override var decorations: Decorations,
    query: String?,
    context: Context,
) : TextSelectableItem<Chat>() {

    override val modelId: Long = model.id

    override val primaryText: CharSequence = model.name.highlightText(context, query)

    override val secondaryText: CharSequence =
        context.resources.getQuantityString(R.plurals.users, model.membersCount, model.membersCount)

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    companion object {
        fun create(
            chat: Chat,
            isMultiSelect: Boolean,
            query: String?,
            context: Context,
            decorations: Decorations,
            sessionId: Long,
            onlineProvider: OnlineProvider,
        ) = ChatItem(chat, isMultiSelect, decorations, query, context)
    }
}
