/*
 * Handles MarkerFlagF deeplinks by pushing a new channel creation screen onto the given router.
 */
package app.createchannel

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.navigate
import app.parcel.MarkerFlagF
import kotlin.reflect.KClass
import com.bluelinelabs.conductor.Router

object CreateChannelNavigator : DeeplinkNavigator {
    override fun getDeeplinkTypes(): Array<out KClass<out Deeplink>> = arrayOf(MarkerFlagF::class)

    /**
     * The deeplink's contents are ignored, so every call opens an empty creation form.
     */
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        router.navigate(CreateChannelScreen())
    }
}
