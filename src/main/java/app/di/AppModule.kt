package app.di

import app.bridge.BridgeHandler
import app.main.MainViewModel
import app.prinevia.BeelineLoginRepository
import app.settings.sections.SectionsProvider
import com.belbero.repository.login.LoginRepository
import login.LoginViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {

	// Shares the "mp_main" qualifier with the DeeplinkNavigator of routerModule (RouterModule.kt),
	// so both are looked up under the same name.
	single<BridgeHandler>(named("mp_main")) { ReportActionHandler() }

	// Factories build a new view model on every injection; the singles below are shared.
	factory { LoginViewModel() }
	factory { MainViewModel() }

	single<SectionsProvider> { ProfileMenuProvider() }
	single<BeelineLoginRepository> { BeelineLoginRepository() }
	single<LoginRepository> { LoginRepository() }
}
