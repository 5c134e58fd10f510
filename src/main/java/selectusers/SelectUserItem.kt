package selectusers

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.ui.highlightText
import co.quateto.gap.R
import com.belbero.model.user.select.SelectableUser
import ui.select.TextSelectableItem

/**
 * A row of the user picker: a user with its contact, or a group tag with its member count. The
 * part of the name that matches the query is highlighted.
 */
internal class SelectUserItem(
    override val model: SelectableUser,
    override val isMultiSelect: Boolean,
    override var decorations: Decorations,
    query: String?, context: Context
) : TextSelectableItem<SelectableUser>() {

    /**
     * Users and tags may share ids, so the row id comes from the prefixed distinct id.
     */
    override val modelId: Long = model.distinctId().hashCode().toLong()

    override val primaryText: CharSequence = when (model) {
        is SelectableUser.User -> model.user.displayName
        is SelectableUser.Group -> model.tag.name
    }.highlightText(context, query)

    override val secondaryText: CharSequence = when (model) {
        is SelectableUser.User -> model.user.contact(context)
        is SelectableUser.Group -> context.resources.getQuantityString(R.plurals.users, model.tag.count, model.tag.count)
    }

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)
}
