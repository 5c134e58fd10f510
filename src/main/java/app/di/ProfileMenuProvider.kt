/*
 * Builds the profile settings menu as four ordered groups, adding optional entries based on the
 * user's contact fields, the profile's flags, a CRM feature check and the company id. The addons
 * map is not read.
 */
package app.di

import app.config.AppFeatures
import app.settings.sections.SectionsBuilder
import app.settings.sections.SectionsProvider
import app.settings.sections.SettingsSection
import app.settings.sections.createSections
import co.quateto.gap.R
import com.belbero.model.addon.AddonStatus
import com.belbero.model.bootstrap.Profile
import com.belbero.model.user.User

class ProfileMenuProvider : SectionsProvider {

	override fun buildSections(
		user: User,
		profile: Profile,
		addons: Map<String, AddonStatus>
	): SectionsBuilder {
		return createSections {
			addGroup {
				add(SettingsSection.NICKNAME)
				// isNullOrBlank hides these entries for null, empty or whitespace-only values.
				if (!user.email.isNullOrBlank()) {
					add(SettingsSection.EMAIL)
				}
				if (!user.phoneNumber.isNullOrBlank()) {
					add(SettingsSection.PHONE)
				}
			}
			addGroup(R.string.profile_group_other_sections) {
				add(SettingsSection.THREADS)
				add(SettingsSection.CONTACTS)
				add(SettingsSection.PRODUCTS)
				add(SettingsSection.FEED)
				// ANALYTICS needs both a non-user profile and the CRM feature, while FIELDS below
				// needs only the non-user profile.
				if (!profile.isUser && AppFeatures.hasCrm()) {
					add(SettingsSection.ANALYTICS)
				}
			}
			addGroup(R.string.profile_group_settings) {
				add(SettingsSection.COMPANY)
				if (!profile.isUser) {
					add(SettingsSection.FIELDS)
				}
				add(SettingsSection.SETTINGS)
			}
			addGroup(R.string.profile_group_help) {
				add(SettingsSection.FEEDBACK)
				add(SettingsSection.WIKI)
				// SUPPORT is skipped both when there is no support chat and when the chat has a
				// null id.
				if (profile.supportChat?.id != null) {
					add(SettingsSection.SUPPORT)
				}
				if (profile.companyId in adminCompanyIds) {
					add(SettingsSection.ADMIN)
				}
			}
		}
	}

	companion object {

		/**
		 * ADMIN is added only when profile.companyId equals one of these two ids.
		 */
		private val adminCompanyIds = listOf(35L, 2856L)

	}

}
