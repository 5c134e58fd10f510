/*
 * Keeps only the contacts whose id is in the given list, in the data's order; an empty id list
 * yields nothing.
 */
package app.inbox3

import com.belbero.model.inbox.InboxContact

object ContactsFilter : (List<Long>, List<InboxContact>) -> List<InboxContact> {
    override fun invoke(
        parameter: List<Long>,
        data: List<InboxContact>,
    ): List<InboxContact> =
        data.filter {
            it.id in parameter
        }
}
