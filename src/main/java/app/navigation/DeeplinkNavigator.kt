package app.navigation

import app.router.RootRouter
import app.scope.ScopeOwner
import kotlin.reflect.KClass

interface DeeplinkNavigator : ScopeOwner {
    fun navigateTo(router: RootRouter, deeplink: Deeplink)

    /**
     * Matched against the exact runtime class of a deeplink by NavigatorRegistry.
     */
    val deeplinkTypes: Array<KClass<out Deeplink>>
}
