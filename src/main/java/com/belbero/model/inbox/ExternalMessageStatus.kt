package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ExternalMessageStatus {
    /** The message is currently being sent. */
    @SerialName("sending") SENDING,

    /** The message was sent. */
    @SerialName("sent") SENT,

    /** The message has been read. */
    @SerialName("read") READ,

    /** The message could not be sent. */
    @SerialName("failed") FAILED,
}
