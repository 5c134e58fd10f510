/*
 * Request state as sent in JSON: active, inactive or snoozed, each mapped to its lowercase name.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RequestStatus {
    @SerialName("active")
    ACTIVE,

    @SerialName("inactive")
    INACTIVE,

    @SerialName("snoozed")
    SNOOZED
}
