/*
 * Serializable enum with two constants, written and read as their lowercase SerialName values.
 */
package com.belbero.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClientVisibilitySetting {
    @SerialName("own")
    OWN,

    @SerialName("all")
    ALL,
}
