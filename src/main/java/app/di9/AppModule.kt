/*
 * Koin module wiring a fresh ImportantViewModel per injection, one DeepLinkHandler as the
 * DeeplinkNavigator qualified "important", and one shared ImportantRepository.
 */
package app.di9

import app.important2.ImportantViewModel
import app.navigation.DeeplinkNavigator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val module: Module = module {
    factory { ImportantViewModel() }
    single<DeeplinkNavigator>(named("important")) { DeepLinkHandler() }
    single { app.repository2.ImportantRepository() }
}
