/*
 * Side data sent with an inbox page: calls, email previews and external messages, each empty when
 * absent, plus optional paging state.
 */
package com.belbero.model.inbox

import com.belbero.model.call.Call
import com.belbero.model.email.EmailPreview
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxesResponseMeta(
    val calls: List<Call> = emptyList(),
    val emails: List<EmailPreview> = emptyList(),
    @SerialName("external_messages") val externalMessages: List<ExternalMessage> = emptyList(),
    val paginate: InboxesPaginate? = null
)
