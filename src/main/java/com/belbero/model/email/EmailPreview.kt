/*
 * Holds one email's summary as decoded from JSON. Snake_case keys are mapped to properties, and
 * defaults cover keys the payload may omit.
 */
package com.belbero.model.email

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Title has no default, so its key must be present, though its value may be null.
 */
@Serializable
data class EmailPreview(
    val id: Long,
    val from: String,
    @SerialName("from_name")
    val fromName: String? = null,

    val to: String,
    val title: String?,
    val content: String,
    val mailbox: Mailbox,

    val read: Boolean,
    @SerialName("client_id")
    val clientId: Long? = null,

    @SerialName("email_account_private")
    val privateMail: Boolean = false,
    @SerialName("email_account_user_id")
    val userId: Long? = null,
)
