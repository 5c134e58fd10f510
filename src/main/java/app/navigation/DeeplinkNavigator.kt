package app.navigation

import com.bluelinelabs.conductor.Router
import org.koin.core.component.KoinComponent
import kotlin.reflect.KClass

interface DeeplinkNavigator : KoinComponent {
    fun navigateTo(router: Router, deeplink: Deeplink)

    /**
     * Matched against the exact runtime class of a deeplink by NavigatorRegistry.
     */
    fun getDeeplinkTypes(): Array<out KClass<out Deeplink>>
}

/** The same navigator contract under the name some modules use. */
typealias NavigatorSubscriber = DeeplinkNavigator

/** The same navigator contract under the name some modules use. */
typealias DeeplinkHandler = DeeplinkNavigator
