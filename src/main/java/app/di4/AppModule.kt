/*
 * Registers a Koin singleton, qualified as "share", that supplies a DeeplinkHandler as the
 * DeeplinkNavigator.
 */
package app.di4

import app.navigation.DeeplinkNavigator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val module: Module = module {
    single<DeeplinkNavigator>(named("share")) { DeeplinkHandler() }
}
