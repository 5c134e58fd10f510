/*
 * Routes deep links to screens: getDeeplinkTypes advertises MarkerFlagC as the handled type, and
 * navigateTo pushes an ImportantScreen onto the router for it.
 */
package app.di9

import app.important2.ImportantScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.MarkerFlagC
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

internal class DeepLinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Deeplink types other than MarkerFlagC fall through the when and cause no navigation.
        when (deeplink) {
            is MarkerFlagC -> router.navigate(ImportantScreen())
        }
    }

    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> {
        return arrayOf(MarkerFlagC::class)
    }
}
