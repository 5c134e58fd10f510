/*
 * Maps deeplink classes to navigators by exact runtime class, so subclasses don't match, and
 * registering a class again replaces its earlier navigator.
 */
package app.navigation

import kotlin.reflect.KClass

class NavigatorRegistry {
    private val navigators = mutableMapOf<KClass<out Deeplink>, DeeplinkNavigator>()

    fun getNavigator(deeplink: Deeplink): DeeplinkNavigator? = navigators[deeplink::class]

    fun register(deeplinkTypes: Array<out KClass<out Deeplink>>, navigator: DeeplinkNavigator) {
        deeplinkTypes.forEach { navigators[it] = navigator }
    }
}
