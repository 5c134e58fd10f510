package app.di7

import app.email.EmailScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.openScreen
import app.parcel.LongKeyParcel
import app.parcel.ToggleSettings
import app.routing.RootRouter
import kotlin.reflect.KClass
import leads.LeadsHostScreen

class DeeplinkHandler : DeeplinkNavigator {

    /**
     * Keep this list matching the branches below; the when has no else, so a listed type without a
     * branch does nothing.
     */
    override val deeplinkTypes: Array<KClass<out Deeplink>>
        get() = arrayOf(LongKeyParcel::class, ToggleSettings::class)

    override fun navigateTo(router: RootRouter, deeplink: Deeplink) {
        when (deeplink) {
            is LongKeyParcel -> {
                router.openScreen(EmailScreen(messageKey = deeplink.key))
            }

            is ToggleSettings -> {
                router.openScreen(LeadsHostScreen(deeplink.enabled, deeplink.muted))
            }
        }
    }

}
