package app.inbox

import inbox.contacts.InboxContactsScreen
import app.parcel.InboxSelection
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Opens the inbox contacts screen for [InboxSelection] deeplinks.
 */
class InboxDeeplinkHandler : DeeplinkNavigator {
    /**
     * Provides the Deeplink types supported by this handler
     *
     * @return Array of supported Deeplink types
     */
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
        InboxSelection::class
    )

    /**
     * Handles deeplink navigation
     *
     * @param deeplink The deeplink to handle
     */
    override fun navigateTo(
        router: Router, deeplink: Deeplink
    ) {
        // Any other deeplink type is ignored without error.
        if (deeplink is InboxSelection) {
            // For example, ownerId 7 with ids [1, 2] opens one screen for both contacts.
            router.navigate(InboxContactsScreen(deeplink.ownerId, deeplink.inboxContactIds))
        }
    }
}
