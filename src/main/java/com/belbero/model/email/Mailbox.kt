/*
 * Lists the mailbox choices, each tied to a string resource for its label. Inbox and sent use
 * lowercase names under both kotlinx.serialization and Gson.
 */
package com.belbero.model.email

import com.belbero.R
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.google.gson.annotations.SerializedName

@Serializable
enum class Mailbox(
    val text: Int,
) {
    ALL(R.string.inbox_mail_type_all),

    @SerializedName("inbox")
    @SerialName("inbox")
    INBOX(R.string.inbox_mail_type_inbox),

    @SerializedName("sent")
    @SerialName("sent")
    SENT(R.string.inbox_mail_type_sent),
    ;

    /**
     * INBOX becomes "inbox" and SENT becomes "sent", while ALL gives null. Locale.ROOT keeps the
     * lowercasing the same whatever the device language is.
     */
    fun toStringParameter(): String? = if (this != ALL) name.lowercase(Locale.ROOT) else null
}
