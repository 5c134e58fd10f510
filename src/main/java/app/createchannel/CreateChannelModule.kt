/*
 * Registers the channel deeplink navigator as a named singleton and supplies a new view model on
 * every request.
 */
package app.createchannel

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

val CreateChannelModule = module {
    single<DeeplinkNavigator>(named("channel")) {
        CreateChannelNavigator
    }

    factory {
        CreateChannelViewModel()
    }
}
