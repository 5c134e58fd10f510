/*
 * Maps deeplinks to Conductor screens. getDeeplinkTypes advertises the two deeplink classes
 * handled here, and navigateTo pushes the matching screen through the router's navigate extension,
 * carrying the deeplink's fields over as screen arguments.
 */
package app.di7

import app.email.EmailScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.LongKeyParcel
import app.parcel.ToggleSettings
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass
import leads.LeadsHostScreen

class DeeplinkHandler : DeeplinkNavigator {

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(LongKeyParcel::class, ToggleSettings::class)

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // A deeplink of any other type matches no branch, so the call returns without navigating.
        when (deeplink) {
            is LongKeyParcel -> {
                router.navigate(EmailScreen(emailId = deeplink.key))
            }

            is ToggleSettings -> {
                router.navigate(LeadsHostScreen(deeplink.enabled, deeplink.muted))
            }
        }
    }

}
