/*
 * Addon states; serialization uses lowercase names, such as not_configured for NOT_CONFIGURED.
 */
package com.belbero.model.addon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AddonStatus {

    @SerialName("active")
    ACTIVE,

    @SerialName("inactive")
    INACTIVE,

    @SerialName("not_configured")
    NOT_CONFIGURED,

    @SerialName("blocked")
    BLOCKED
}
