package app.select.chats

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.ui.highlightText
import co.quateto.core.model.Chat
import co.quateto.core.model.crm.Stage
import ui.select.TextSelectableItem

/**
 * A selectable deal row: the deal's name, with matches of the query highlighted, over the name
 * of its funnel stage (empty when the stage is unknown).
 */
internal class DealChatItem(
    override val model: Chat,
    stage: Stage?,
    override val isMultiSelect: Boolean,
    override var decorations: Decorations,
    query: String?,
    context: Context,
) : TextSelectableItem<Chat>() {

    override val modelId: Long = model.id

    override val primaryText: CharSequence = model.name.highlightText(context, query)

    override val secondaryText: CharSequence = stage?.name.orEmpty()

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    companion object {
        fun create(
            chat: Chat,
            stage: Stage?,
            isMultiSelect: Boolean,
            query: String?,
            context: Context,
            decorations: Decorations,
        ) = DealChatItem(chat, stage, isMultiSelect, decorations, query, context)
    }
}
