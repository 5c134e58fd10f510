/*
 * Holds one page of inbox requests, read from the JSON key data, with its side metadata. The +
 * operator joins pages in order.
 */
package com.belbero.model.inbox

import com.belbero.model.call.Call
import com.belbero.model.email.EmailPreview
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxesResponse(
    @SerialName("data") val inboxes: List<InboxRequest>,
    val meta: InboxesResponseMeta = InboxesResponseMeta()
) {

    /**
     * Appends the argument's inboxes, calls, emails and external messages after this page's, and a
     * null argument adds nothing. Paging comes from the argument when it has one, otherwise this
     * page's is kept, so a + b carries b's paging.
     */
    operator fun plus(response: InboxesResponse?) = InboxesResponse(
        inboxes = inboxes + (response?.inboxes ?: emptyList()),
        meta = InboxesResponseMeta(
            calls = meta.calls + (response?.meta?.calls ?: emptyList()),
            emails = meta.emails + (response?.meta?.emails ?: emptyList()),
            externalMessages = meta.externalMessages + (response?.meta?.externalMessages ?: emptyList()),
            paginate = response?.meta?.paginate ?: meta.paginate
        )
    )
}
