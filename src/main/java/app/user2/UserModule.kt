/*
 * Registers the user feature with Koin: view models are created per request with an id parameter,
 * and two deeplink navigators are singletons under distinct qualifiers.
 */
package app.user2

import app.navigation.DeeplinkNavigator
import app.user.edit.ConfirmationSentNavigator
import app.user.edit.UserEditViewModel
import app.user3.UserViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val userModule = module {
    factory { (id: Long) -> UserViewModel(id) }
    factory { (id: Long) -> UserEditViewModel(id) }

    single<DeeplinkNavigator>(named("user")) {
        UserDeeplinkHandler()
    }
    // The edit screen's answer once the confirmation letter is resent.
    single<DeeplinkNavigator>(named("confirmation")) {
        ConfirmationSentNavigator()
    }
}
