/*
 * Serializable list of inbox requests read from the "data" field; meta falls back to a default
 * instance when it is missing.
 */
package co.quateto.core.model

import com.belbero.model.inbox.InboxRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxesResponse(
    @SerialName("data") @JvmField val inboxes: List<InboxRequest>,
    @JvmField val meta: InboxesResponseMeta = InboxesResponseMeta(),
)
