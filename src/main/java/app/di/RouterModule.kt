package app.di

import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The app's own navigator (login, promo, blocking and main screens), loaded beside [appModule].
 */
val routerModule = module {
	single<DeeplinkNavigator>(named("mp_main")) { DeeplinkRouter() }
}
