/*
 * Kind of entity behind a request, mapped from the JSON values client and inbox_contact.
 */
package com.belbero.model.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RequestEntityType {
    @SerialName("client")
    CLIENT,

    @SerialName("inbox_contact")
    INBOX_CONTACT

}
