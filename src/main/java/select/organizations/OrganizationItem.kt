/*
 * List item for one organization: its name and INN are highlighted against the search text once at
 * construction, then exposed as primary and secondary text.
 */
package select.organizations

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.ui.highlightText
import com.belbero.model.contact.Organization
import ui.select.TextSelectableItem

class OrganizationItem(
    override val model: Organization,
    private val selectable: Boolean,
    override var decorations: Decorations,
    searchText: String?,
    context: Context,
) : TextSelectableItem<Organization>() {

    override val modelId = model.id
    /**
     * Multi-select mode follows the selectable flag passed in by the caller.
     */
    override val isMultiSelect = selectable

    /**
     * Highlighting is fixed at build time, so a changed search text requires a new item.
     */
    private val nameText = model.nameOrPlaceholder(context).highlightText(context, searchText)
    private val innText = model.innOrPlaceholder(context).highlightText(context, searchText)

    override val secondaryText: CharSequence = innText

    override val primaryText: CharSequence = nameText

    /**
     * Decoration comparison is delegated to DecorationDiff.replaceDecorations.
     */
    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)
}
