package employees

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.MarkerFlagB
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * Opens the company (its employees and settings) for the profile's company row and `company` links
 * ([MarkerFlagB]).
 */
class CompanyEmployeesNavigator : DeeplinkNavigator {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        router.navigate(company.screen.CompanyScreen())
    }

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(MarkerFlagB::class)
}
