/*
 * Models an inbox message for kotlinx serialization, mapping snake_case JSON keys to properties,
 * with a factory for a placeholder outgoing message.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ExternalMessage(
    val id: Long,
    @SerialName("inbox_contact_id") val inboxContactId: Long,
    @SerialName("client_id") val clientId: Long?,
    val direction: MessageDirection,
    val status: ExternalMessageStatus = ExternalMessageStatus.SENT,
    @SerialName("inbox_channel_id") val inboxChannelId: Long,
) {
    companion object {
        /**
         * Uses -1 for id and channel id; status is not passed, so it takes the SENT default.
         */
        fun empty(
            inboxContactId: Long,
            clientId: Long?,
        ): ExternalMessage = ExternalMessage(
            id = -1,
            inboxContactId = inboxContactId,
            clientId = clientId,
            direction = MessageDirection.OUTGOING,
            inboxChannelId = -1,
        )
    }
}
