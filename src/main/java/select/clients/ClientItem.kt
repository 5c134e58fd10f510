/*
 * Wraps one Client as a list row for the selection screen, with the client's name as primary text,
 * its contact info as secondary text, and the client's id as the row id.
 */
package select.clients

import android.content.Context
import app.items3.DecorationDiff
import app.items3.Decorations
import app.ui.highlightText
import com.belbero.model.contact.Client
import ui.select.TextSelectableItem

class ClientItem(
    override val model: Client,
    selectable: Boolean,
    override var decorations: Decorations,
    query: String?,
    context: Context,
) : TextSelectableItem<Client>() {

    override val isMultiSelect: Boolean = selectable
    private val id = model.id

    /**
     * Title and subtitle are worked out once, with the query given at construction, so a new
     * search query needs freshly built items.
     */
    private val title = model.fullName.highlightText(context, query)
    private val subtitle = model.contactInfo(context, true).highlightText(context, query)

    override val primaryText = title
    override val secondaryText: CharSequence = subtitle

    override val modelId: Long = id

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)
}
