/*
 * Notification event whose payload is a PropertiesTrackable of typed properties.
 */
package co.quateto.core.model

data class PropertiesUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: PropertiesTrackable
) : NotificationEvent()
