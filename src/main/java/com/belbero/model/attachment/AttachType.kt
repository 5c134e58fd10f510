/*
 * Maps attachment kinds to the lowercase strings used in the file_type JSON field.
 */
package com.belbero.model.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttachType {
    @SerialName("image")
    IMAGE,
    @SerialName("file")
    FILE,
    @SerialName("video")
    VIDEO,
    @SerialName("audio")
    AUDIO
}
