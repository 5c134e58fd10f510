/*
 * A notification event that carries a phone number's spam result along with its id and key.
 */
package co.quateto.core.model

data class PhoneEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: PhoneSpam
) : NotificationEvent()
