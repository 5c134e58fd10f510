/*
 * Parent entity kinds; each constant serializes under its given lowercase SerialName, so
 * INBOX_CONTACT becomes inbox_contact.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ParentEntityType {
    @SerialName("inbox_contact")
    INBOX_CONTACT,

    @SerialName("thread")
    THREAD,

    @SerialName("deal")
    DEAL,

    @SerialName("discussion")
    DISCUSSION,

    @SerialName("client")
    CLIENT,
}
