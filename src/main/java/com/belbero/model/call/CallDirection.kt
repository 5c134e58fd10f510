package com.belbero.model.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Direction of a call. */
@Serializable
public enum class CallDirection {
    /**
     * Encoded as lowercase strings, so renaming constants leaves the wire format unchanged.
     */
    @SerialName("incoming")
    INCOMING,

    @SerialName("outgoing")
    OUTGOING,
}
