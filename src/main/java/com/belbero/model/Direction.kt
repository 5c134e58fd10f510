/*
 * Three directions, each given a lowercase serial name for the wire.
 */
package com.belbero.model

import kotlinx.serialization.SerialName

enum class Direction {
    @SerialName("early")
    EARLY,

    @SerialName("later")
    LATER,

    @SerialName("around")
    AROUND
}
