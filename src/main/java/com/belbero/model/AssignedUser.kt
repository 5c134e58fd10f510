/*
 * Serializable user record with snake_case serial names; every field except id has a default, so
 * decoding needs only id.
 */
package com.belbero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssignedUser(
    val id: Long,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("avatar_color") val avatarColor: AvatarColor = AvatarColor.DEFAULT,
    @SerialName("avatar_letters") val avatarLetters: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    val nickname: String? = null
) {

    /**
     * A null imageUrl becomes an empty string, so GlideImage always gets a URL plus the letters
     * and color.
     */
    fun glideImage(): GlideImage {
        return GlideImage(imageUrl ?: "", avatarLetters, avatarColor)
    }
}
