/*
 * Notification event carrying a Profile, exposed to Java as a field.
 */
package co.quateto.core.model

import com.belbero.model.bootstrap.Profile

data class ProfileUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    @JvmField val profile: Profile
) : NotificationEvent()
