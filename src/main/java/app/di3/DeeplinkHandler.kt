/*
 * Routes deeplinks on a Conductor router: a MarkerFlagD deeplink pushes ContactsHostScreen, and
 * getDeeplinkTypes reports MarkerFlagD as the only handled type.
 */
package app.di3

import app.contacts.ContactsHostScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import com.bluelinelabs.conductor.Router
import app.parcel.MarkerFlagD
import kotlin.reflect.KClass

class DeeplinkHandler: DeeplinkNavigator {
    /**
     * Any other deeplink matches no branch and leaves the router unchanged.
     */
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        when (deeplink) {
            is MarkerFlagD -> {
                router.navigate(ContactsHostScreen())
            }
        }
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> {
            return arrayOf(
                MarkerFlagD::class,
            )
        }
}
