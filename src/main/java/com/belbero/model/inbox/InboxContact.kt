/*
 * Serializable contact record whose snake_case JSON keys map to camelCase properties through
 * SerialName. Optional fields default to null when the key is absent, while relevantInboxId
 * defaults to -1.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InboxContact(
    val id: Long,
    val kind: InboxContactKind,
    @SerialName("chat_id") val chatId: Long,
    val username: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("client_id") val clientId: Long? = null,
    @SerialName("relevant_inbox_id") val relevantInboxId: Long = -1L,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("inbox_channel") val inboxChannel: InboxChannelData? = null
) {

    /**
     * Returns username even when it is blank. Otherwise it joins both names with a space only when
     * both are present: firstName "Ann" with lastName null yields "".
     */
    fun displayName() = username ?: if (firstName != null && lastName != null) {
        "$firstName $lastName"
    } else {
        ""
    }
}
