/*
 * Holds an optional channel name and avatar_url, each defaulting to null when absent.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxChannelData(
    val name: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
