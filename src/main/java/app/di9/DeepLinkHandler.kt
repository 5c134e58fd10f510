package app.di9

import app.important2.ImportantScreen
import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushScreen
import app.parcel.MarkerFlagC
import app.router.RootRouter
import kotlin.reflect.KClass

internal class DeepLinkHandler : DeeplinkNavigator {
    override fun navigateTo(router: RootRouter, deeplink: Deeplink) {
        // Any deeplink other than MarkerFlagC does nothing here, so keep this in step with
        // getDeeplinkTypes.
        when (deeplink) {
            is MarkerFlagC -> router.pushScreen(ImportantScreen())
        }
    }

    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> {
        return arrayOf(MarkerFlagC::class)
    }
}
