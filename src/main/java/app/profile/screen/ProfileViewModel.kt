/*
 * Builds the profile screen's rows from three inputs and offers one-shot suspend actions for
 * logout, legal links and link rewriting. The inputs are the user flow, the profile state and the
 * addon status map. Whenever any of them emits, combine calls buildItems. buildItems asks the
 * sections provider for groups and turns each section type into one decorated row through
 * buildItem. The remaining suspend functions do not touch the item flow and can be called in any
 * order.
 */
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

internal class ProfileViewModel : TaggedCoroutineHost() {
    /**
     * Koin's inject() resolves each dependency lazily on first access, but settings and
     * userRepository are read during construction by the property initializers below.
     */
    private val settings: AppSettings by inject()
    private val userRepository: UserRepository by inject()
    private val sessionManager: ProfileRepository by inject()
    private val urlResolver: BootstrapRepository by inject()
    private val threadsRepository: CounterProvider by inject()
    private val itemsBuilder: SectionsProvider by inject()
    private val remoteConfig: PreferenceStore by inject()

    val profile = settings.profileService.stateFlow

    /**
     * Flow of current user.
     */
    val user = userRepository.observeUsers()

    private val addonStatuses = settings.themeRepository.data

    /**
     * combine emits nothing until user, profile and addonStatuses have each emitted once, then
     * rebuilds the whole list on every later emission from any of them.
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
            addonStatuses = addons
        )

        // Groups are walked in the order the provider returns them, so that order is the on-screen
        // order.
        for (e in sections.getGroups()) {
            // Skipping empty groups keeps a header from appearing with no rows under it, and keeps
            // the spacing below from landing on the previous group's last row.
            if (e.getTypes().isEmpty()) continue

            // A header is added only for groups that carry an id; groups without one start
            // directly with their rows.
            if (e.id != null && e.getTypes().isNotEmpty()) result += ActionButtonItem
                .create(e.id)
                .asSectionHeader()

            for (actionType in e.getTypes()) {
                result += buildItem(actionType, user)
            }

            // Every group reaching here adds at least one row, so the last element of result is
            // this group's final row, which gets an 8 offset, a bottom line and no divider.
            result.lastOrNull()
                ?.setBottomOffset(8)
                ?.withBottomLine()
                ?.setDivider(false)
        }

        return result
    }

    /**
     * The when is used as an expression with no else branch, so every SettingsSection value must
     * have a branch here or the file stops compiling.
     */
    private fun buildItem(action: SettingsSection, user: User): DecoratedItem<*> =
        when (action) {
            // Nickname, email and phone rows show the user's own values and are the only rows made
            // selectable.
            SettingsSection.NICKNAME -> TextIconItem(action, user.nickname,
                startIconRes = IconIds.nickname
            ).toSelectable()

            SettingsSection.EMAIL -> TextIconItem(action, user.email,
                startIconRes = IconIds.email
            ).toSelectable()

            SettingsSection.PHONE -> TextIconItem(action, user.formattedPhone(),
                startIconRes = IconIds.phone
            ).toSelectable()

            // The remaining rows are static labels built from a string id and an icon id, tagged
            // with their section for click handling.
            SettingsSection.ADDONS -> TextIconItem.createItem(action,
                StringIds.addons, IconIds.addons)

            SettingsSection.BEST_PRACTICES -> TextIconItem.createItem(action,
                StringIds.bestPractices, IconIds.bestPractices)

            SettingsSection.API -> TextIconItem.createItem(action,
                StringIds.api, IconIds.api)

            // The thread counter comes from threadsRepository each time buildItems runs, and this
            // is the only row with the screen marker turned on.
            SettingsSection.THREADS -> TextCounterButtonItem(action,
                counter = threadsRepository.getThreadCount(),
                textRes = StringIds.threads,
                iconRes = IconIds.threads,
                screenMarkerVisible = true
            )

            SettingsSection.SCHOOL -> TextIconItem.createItem(action,
                StringIds.school, IconIds.school)

            SettingsSection.CONTACTS -> TextIconItem.createItem(action,
                StringIds.contacts, IconIds.contacts)

            SettingsSection.PRODUCTS -> TextIconItem.createItem(action,
                StringIds.products, IconIds.products)

            // Calls and emails reuse the phone and email icons rather than having their own.
            SettingsSection.CALLS -> TextIconItem.createItem(action,
                StringIds.calls, IconIds.phone)

            SettingsSection.EMAILS -> TextIconItem.createItem(action,
                StringIds.emails, IconIds.email)

            SettingsSection.FEED -> TextIconItem.createItem(action,
                StringIds.feed, IconIds.feed)

            SettingsSection.ANALYTICS -> TextIconItem.createItem(action,
                StringIds.analytics, IconIds.analytics)

            SettingsSection.COMPANY -> TextIconItem.createItem(action,
                when {
                    // hasCrm() is checked on every rebuild, so a change in that flag shows on the
                    // next emission of the combined flows.
                    AppFeatures.hasCrm() -> StringIds.companyCrm
                    else -> StringIds.company
                },
                IconIds.company)

            SettingsSection.SUBSCRIPTION -> TextIconItem.createItem(action,
                StringIds.subscription, IconIds.subscription)

            SettingsSection.FIELDS -> TextIconItem.createItem(action,
                StringIds.fields, IconIds.fields)

            SettingsSection.SETTINGS -> TextIconItem.createItem(action,
                StringIds.settings, IconIds.settings)

            SettingsSection.FEEDBACK -> TextIconItem.createItem(action,
                StringIds.feedback, IconIds.feedback)

            SettingsSection.WIKI -> TextIconItem.createItem(action,
                StringIds.wiki, IconIds.wiki)

            SettingsSection.SUPPORT -> TextIconItem.createItem(action,
                StringIds.support, IconIds.support)

            SettingsSection.TERMS -> TextIconItem.createItem(action,
                StringIds.terms, IconIds.terms)

            SettingsSection.PRIVACY -> TextIconItem.createItem(action,
                StringIds.privacy, IconIds.privacy)

            SettingsSection.ADMIN -> TextIconItem.createItem(action,
                StringIds.admin, IconIds.admin)
        }

    suspend fun logout(): RequestResult {
        // A successful logout maps to CloseAction and a failed one to BackAction, letting the
        // caller close the screen or just step back.
        return if (sessionManager.logout()) CloseAction else BackAction
    }

    suspend fun privacyPolicy(): String {
        // The preference read runs on Dispatchers.IO, not the caller's context.
        return withContext(Dispatchers.IO) {
            remoteConfig.getString("privacy_policy").orEmpty()
        }
    }

    suspend fun termsUrl(): String{
        // Same pattern as privacyPolicy; if no value is stored under the key, the caller gets an
        // empty string.
        return withContext(Dispatchers.IO) {
            remoteConfig.getString("terms_of_service").orEmpty()
        }
    }

    suspend fun resolveUri(uri: Uri): Uri {
        // Suspends until the bootstrap repository returns the possibly rewritten link.
        return urlResolver.rebuildLinkIfNeeded(uri)
    }
}
