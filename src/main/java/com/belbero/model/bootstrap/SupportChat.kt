package com.belbero.model.bootstrap

import kotlinx.serialization.Serializable

/**
 * Only id is serialized; supportUserId has no backing field, so it never appears in JSON.
 */
@Serializable
public class SupportChat(
    public val id: Long? = null,
) {
    /** The support user's id, present only when a support chat exists. */
    public val supportUserId: Long?
        get() = if (id != null) SUPPORT_USER_ID else null

    public companion object {
        // Fixed id of the support user.
        private const val SUPPORT_USER_ID = 74035L
    }
}
