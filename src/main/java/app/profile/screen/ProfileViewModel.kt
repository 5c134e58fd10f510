package app.profile.screen

import android.net.Uri
import app.companies.ProfileRepository
import app.config.AppFeatures
import app.config.AppSettings
import app.deals.list.ActionButtonItem
import app.deals.list.TextCounterButtonItem
import app.deals.list.TextIconItem
import app.di.user.IconIds
import app.di.user.StringIds
import app.items3.DecoratedItem
import app.messaging.PreferenceStore
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.BootstrapRepository
import app.settings.sections.SectionsProvider
import app.settings.sections.SettingsSection
import app.ui3.BackAction
import app.ui3.CloseAction
import app.user.UserRepository
import co.quateto.core.misc.CounterProvider
import com.belbero.model.addon.AddonStatus
import com.belbero.model.bootstrap.Profile
import com.belbero.model.user.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

/**
 * Builds the profile screen list from the user, profile and addon state, and handles the logout
 * and link actions.
 */
internal class ProfileViewModel : TaggedCoroutineHost() {
    private val settings: AppSettings by inject()
    private val userRepository: UserRepository by inject()
    private val sessionManager: ProfileRepository by inject()
    private val urlResolver: BootstrapRepository by inject()
    private val threadsRepository: CounterProvider by inject()
    private val itemsBuilder: SectionsProvider by inject()
    private val remoteConfig: PreferenceStore by inject()

    val profile = settings.profileStore().state()

    /**
     * Flow of current user.
     */
    val user = userRepository.observeUser()

    private val addonStatuses = settings.addonsStore().state()

    /**
     * This emits only after user, profile and addon statuses have each emitted once. After that,
     * any change to one of them rebuilds the whole list.
     */
    val items = combine(
        user,
        profile,
        addonStatuses,
        ::buildItems
    )

    // Each non-empty group: optional header, its items, then spacing after the last item.
    private fun buildItems(user: User, profile: Profile, addons: Map<String, AddonStatus>): List<DecoratedItem<*>> {
        val result = mutableListOf<DecoratedItem<*>>()

        val sections = itemsBuilder.buildSections(
            user = user,
            profile = profile,
            addons = addons
        )

        for (e in sections.groups) {
            // Skipping empty groups means a group never shows a header with nothing under it, and
            // the previous group's closing item is not restyled again.
            if (e.types.isEmpty()) continue

            if (e.id != null && e.types.isNotEmpty()) result += ActionButtonItem
                .create(e.id)
                .asSectionHeader()

            for (actionType in e.types) {
                result += buildItem(actionType, user)
            }

            // The group is non-empty here, so the last item is always this group's own last item.
            // Restyling it closes the group with an 8 offset and a bottom line instead of a
            // divider.
            result.lastOrNull()
                ?.setBottomOffset(8)
                ?.withBottomLine()
                ?.setDivider(false)
        }

        return result
    }

    /**
     * This when is an expression without an else branch, so every SettingsSection constant needs a
     * branch here or this stops compiling.
     */
    private fun buildItem(action: SettingsSection, user: User): DecoratedItem<*> =
        when (action) {
            SettingsSection.NICKNAME -> TextIconItem(action, user.nickname,
                startIconRes = IconIds.nickname
            ).toSelectable()

            SettingsSection.EMAIL -> TextIconItem(action, user.email,
                startIconRes = IconIds.email
            ).toSelectable()

            SettingsSection.PHONE -> TextIconItem(action, user.formattedPhone(),
                startIconRes = IconIds.phone
            ).toSelectable()

            SettingsSection.ADDONS -> TextIconItem.create(action,
                StringIds.addons, IconIds.addons)

            SettingsSection.BEST_PRACTICES -> TextIconItem.create(action,
                StringIds.bestPractices, IconIds.bestPractices)

            SettingsSection.API -> TextIconItem.create(action,
                StringIds.api, IconIds.api)

            // The count is read each time the list is rebuilt. A new count alone does not trigger
            // a rebuild.
            SettingsSection.THREADS -> TextCounterButtonItem(action,
                count = threadsRepository.getThreadCount(),
                textRes = StringIds.threads,
                iconRes = IconIds.threads,
                screenMarkerVisible = true
            )

            SettingsSection.SCHOOL -> TextIconItem.create(action,
                StringIds.school, IconIds.school)

            SettingsSection.CONTACTS -> TextIconItem.create(action,
                StringIds.contacts, IconIds.contacts)

            SettingsSection.PRODUCTS -> TextIconItem.create(action,
                StringIds.products, IconIds.products)

            SettingsSection.CALLS -> TextIconItem.create(action,
                StringIds.calls, IconIds.phone)

            SettingsSection.EMAILS -> TextIconItem.create(action,
                StringIds.emails, IconIds.email)

            SettingsSection.FEED -> TextIconItem.create(action,
                StringIds.feed, IconIds.feed)

            SettingsSection.ANALYTICS -> TextIconItem.create(action,
                StringIds.analytics, IconIds.analytics)

            SettingsSection.COMPANY -> TextIconItem.create(action,
                when {
                    // The label is chosen on each rebuild from the CRM feature flag, and the icon
                    // stays the same either way.
                    AppFeatures.hasCrm() -> StringIds.companyCrm
                    else -> StringIds.company
                },
                IconIds.company)

            SettingsSection.SUBSCRIPTION -> TextIconItem.create(action,
                StringIds.subscription, IconIds.subscription)

            SettingsSection.FIELDS -> TextIconItem.create(action,
                StringIds.fields, IconIds.fields)

            SettingsSection.SETTINGS -> TextIconItem.create(action,
                StringIds.settings, IconIds.settings)

            SettingsSection.FEEDBACK -> TextIconItem.create(action,
                StringIds.feedback, IconIds.feedback)

            SettingsSection.WIKI -> TextIconItem.create(action,
                StringIds.wiki, IconIds.wiki)

            SettingsSection.SUPPORT -> TextIconItem.create(action,
                StringIds.support, IconIds.support)

            SettingsSection.TERMS -> TextIconItem.create(action,
                StringIds.terms, IconIds.terms)

            SettingsSection.PRIVACY -> TextIconItem.create(action,
                StringIds.privacy, IconIds.privacy)

            SettingsSection.ADMIN -> TextIconItem.create(action,
                StringIds.admin, IconIds.admin)
        }

    suspend fun logout(): RequestResult {
        // A successful logout closes the screen; otherwise the screen only goes back.
        return if (sessionManager.logout()) CloseAction else BackAction
    }

    suspend fun privacyPolicy(): String {
        // The preference read runs in the context from Dispatchers.b(), not the caller's.
        return withContext(Dispatchers.b()) {
            remoteConfig.getString("privacy_policy")
        }
    }

    suspend fun termsUrl(): String{
        return withContext(Dispatchers.b()) {
            remoteConfig.getString("terms_of_service")
        }
    }

    suspend fun resolveUri(uri: Uri): Uri {
        return urlResolver.rebuildLinkIfNeeded(uri)
    }
}
