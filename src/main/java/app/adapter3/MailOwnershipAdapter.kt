/*
 * Lists every MailOwnership constant in declaration order, labeled by its string resource.
 */
package app.adapter3

import android.content.Context
import app.filter2.ArrayTextAdapter
import co.quateto.core.model.email.MailOwnership

class MailOwnershipAdapter : ArrayTextAdapter<MailOwnership>(MailOwnership.entries.toTypedArray()) {

    /**
     * The selected flag doesn't change the label.
     */
    override fun formatItem(item: MailOwnership, context: Context, selected: Boolean): String {
        return context.getString(item.text)
    }
}
