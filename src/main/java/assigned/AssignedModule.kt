/*
 * Koin bindings: every request gets a fresh view model for the given deeplink, while the navigator
 * is one shared instance under the "assigned" qualifier.
 */
package assigned

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val assignedModule = module {
    factory { (deeplink: AssignedDeeplink) -> AssignedViewModel(deeplink = deeplink) }

    factory { (deeplink: AssignedDeeplink) -> SelectAssignedViewModel(deeplink) }

    single<DeeplinkNavigator>(qualifier = named("assigned")) {
        AssignedNavigator
    }
}
