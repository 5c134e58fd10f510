/*
 * Opens organization screens from deep links: a DirectedFlag opens the create screen, and an
 * OrganizationRef opens the host screen for its id.
 */
package app.modules

import app.navigation.Deeplink
import app.navigation.NavigatorSubscriber
import app.navigation.navigate
import app.organization.screen.OrganizationHostScreen
import app.parcel.DirectedFlag
import app.parcel.OrganizationRef
import kotlin.reflect.KClass
import organization.create.OrganizationCreateScreen
import com.bluelinelabs.conductor.Router

class DeeplinkNavigator : NavigatorSubscriber {
    override fun navigateTo(router: Router, deeplink: Deeplink) {
        // Deeplink types other than these two are ignored.
        when (deeplink) {
            is DirectedFlag -> router.navigate(
                OrganizationCreateScreen(deeplink.direction, deeplink.active)
            )
            is OrganizationRef -> router.navigate(OrganizationHostScreen(deeplink.id))
        }
    }

    /**
     * Lists the same two types the when above handles.
     */
    override fun getDeeplinkTypes(): Array<KClass<out Deeplink>> = arrayOf(
            OrganizationRef::class, DirectedFlag::class
        )
}
