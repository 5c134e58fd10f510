/*
 * Serializable link preview data; image_url and original_link are the JSON key names, and only
 * domain, originalLink and url must always be present.
 */
package com.belbero.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkPreview(
    val title: String?,
    val description: String?,
    @SerialName("image_url") val imageUrl: String?,
    val domain: String,
    @SerialName("original_link") val originalLink: String,
    val url: String,
    val type: String?,
)
