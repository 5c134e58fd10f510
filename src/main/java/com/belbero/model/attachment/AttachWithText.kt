/*
 * Pairs an attachment, read from the JSON key image, with its message text.
 */
package com.belbero.model.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class AttachWithText(
    @SerialName("image")
    val attach: Attach,
    @SerialName("message_text")
    val text: String
)
