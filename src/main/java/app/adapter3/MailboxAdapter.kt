/*
 * Lists every Mailbox constant in declaration order, each labeled by its string resource
 * regardless of selection.
 */
package app.adapter3

import android.content.Context
import app.filter2.ArrayTextAdapter
import com.belbero.model.email.Mailbox

class MailboxAdapter : ArrayTextAdapter<Mailbox>(Mailbox.entries.toTypedArray()) {

    override fun formatItem(item: Mailbox, context: Context, selected: Boolean): String {
        return context.getString(item.text)
    }
}
