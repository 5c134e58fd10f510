package app.di3

import app.contacts.ContactsHostScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigateTo
import app.router.RootRouter
import app.parcel.MarkerFlagD
import kotlin.reflect.KClass

class DeeplinkHandler: DeeplinkNavigator {
    override fun navigateTo(router: RootRouter, deeplink: Deeplink) {
        // Deeplinks of any other type fall through and do nothing.
        when (deeplink) {
            is MarkerFlagD -> {
                router.navigateTo(ContactsHostScreen())
            }
        }
    }

    /**
     * Lists the same types navigateTo handles; keep both in step when adding one.
     */
    override val deeplinkTypes: Array<KClass<out Deeplink>>
        get() {
            return arrayOf(
                MarkerFlagD::class,
            )
        }
}
