/*
 * Koin module registering one SelectUserDeeplinkHandler singleton as a DeeplinkNavigator under the
 * "select_users" qualifier.
 */
package selectusers

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val MODULE = module {
    single<DeeplinkNavigator>(
        named(
            "select_users"
        )
    ) {
        SelectUserDeeplinkHandler()
    }
}
