/*
 * Enumerates a call's two directions, which Gson and kotlinx.serialization both read and write as
 * lowercase strings.
 */
package com.belbero.model.call

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Direction of a call. */
@Serializable
public enum class CallDirection {
    /**
     * Keep both annotations matching so both serializers agree.
     */
    @SerializedName("incoming")
    @SerialName("incoming")
    INCOMING,

    @SerializedName("outgoing")
    @SerialName("outgoing")
    OUTGOING,
}
