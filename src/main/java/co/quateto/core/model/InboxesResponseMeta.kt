/*
 * Carries the calls, email previews and external messages of an inbox response.
 */
package co.quateto.core.model

import com.belbero.model.call.Call
import com.belbero.model.email.EmailPreview
import com.belbero.model.inbox.ExternalMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so an absent JSON key decodes without error.
 */
@Serializable
class InboxesResponseMeta(
    val calls: List<Call> = emptyList(),
    val emails: List<EmailPreview> = emptyList(),
    @SerialName("external_messages")
    val externalMessages: List<ExternalMessage> = emptyList(),
)
