package select.organizations

import android.content.Context
import app.items3.Decorations
import app.ui.highlightText
import com.belbero.model.contact.Organization
import ui.select.TextSelectableItem

class OrganizationItem(
    private val model: Organization,
    private val selectable: Boolean,
    override var decorations: Decorations,
    searchText: String?,
    context: Context,
) : TextSelectableItem<Organization>() {

    /**
     * Items are identified by organization id.
     */
    override val identifier = model.id
    override fun getModel() = model
    override fun isMultiSelect() = selectable

    /**
     * Highlighting is computed once here, so a later change to the query needs new items.
     */
    private val nameText = model.nameOrPlaceholder(context).highlightText(context, searchText)
    private val innText = model.innOrPlaceholder(context).highlightText(context, searchText)

    override fun getSecondaryText(): CharSequence = innText

    override fun getPrimaryText(): CharSequence = nameText
}
