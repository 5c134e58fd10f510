/*
 * Models an inbox channel for kotlinx serialization; the reply texts, name and provider_uid may be
 * null, and user_ids lists numeric ids.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InboxChannel(
    val active: Boolean,
    @SerialName("auto_reply_text") val autoReplyText: String?,
    val id: Long,
    val kind: String,
    val name: String?,
    @SerialName("private_reply_text") val privateReplyText: String?,
    @SerialName("provider_uid") val providerUid: String?,
    @SerialName("user_ids") val userIds: List<Long>,
)
