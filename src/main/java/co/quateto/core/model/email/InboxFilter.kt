/*
 * Filters the inbox by mailbox and ownership; the default selects every mailbox and every owner.
 */
package co.quateto.core.model.email

import com.belbero.model.email.Mailbox

data class InboxFilter(
    val mailbox: Mailbox,
    val mailOwnership: MailOwnership,
) {
    companion object {
        val default = InboxFilter(Mailbox.ALL, MailOwnership.ALL)
    }
}
