/*
 * Builds the settings sections for a user from their profile and from addon statuses keyed by
 * string.
 */
package app.settings.sections

import com.belbero.model.addon.AddonStatus
import com.belbero.model.bootstrap.Profile
import com.belbero.model.user.User

interface SectionsProvider {
    fun buildSections(user: User, profile: Profile, addonStatuses: Map<String, AddonStatus>): SectionsBuilder
}
