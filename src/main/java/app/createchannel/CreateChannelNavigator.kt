package app.createchannel

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.push
import app.parcel.MarkerFlagF
import kotlin.reflect.KClass
import v9.i_2

object CreateChannelNavigator : DeeplinkNavigator {
    /**
     * Only MarkerFlagF deeplinks route here, and navigateTo ignores the deeplink's contents.
     */
    override val deeplinkTypes: Array<KClass<out Deeplink>>
        get() = arrayOf(MarkerFlagF::class)

    override fun navigateTo(router: i_2, deeplink: Deeplink) {
        router.push(CreateChannelScreen())
    }
}
