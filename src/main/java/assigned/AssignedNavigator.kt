/*
 * Opens an AssignedScreen for each AssignedDeeplink by pushing it on the Conductor router.
 */
package assigned

import app.navigation.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.push
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

object AssignedNavigator : DeeplinkNavigator {

    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
        AssignedDeeplink::class,
    )

    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Any other deeplink type falls through the when and does nothing.
        when (deeplink) {
            is AssignedDeeplink -> router.push(screen = AssignedScreen(deeplink = deeplink))
        }
    }
}
