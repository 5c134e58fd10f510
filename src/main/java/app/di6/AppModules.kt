/*
 * Koin module that wires the client view models and the client deeplink navigator;
 * ClientActivityViewModel gets its two further dependencies from Koin through get().
 */
package app.di6

import app.client.activity.ClientActivityViewModel
import app.client.viewmodel.ClientTaskViewModel
import app.client.viewmodel.ClientViewModel
import org.koin.dsl.module
import org.koin.dsl.onClose
import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named

val appModule = module{
	// ClientViewModel 放在以其类名命名的独立 scope 中，scope 关闭时清理
	scope(named(ClientViewModel::class.java.name)) {
		// The ContactRequest is passed as a parameter when the view model is resolved, and
		// cancelAll runs on the instance when the named scope closes.
		scoped<ClientViewModel>{ (request: ContactRequest) ->
			ClientViewModel(request)
		} onClose { it?.cancelAll() }
	}

	factory<ClientTaskViewModel>{ (clientId: Long)  ->
		ClientTaskViewModel(clientId)
	}

	factory<ClientActivityViewModel>{ (clientId: Long) ->
		ClientActivityViewModel(clientId, get(), get())
	}
	
	single<DeeplinkNavigator>(named("client")) { 
		DeeplinkHandler()
	}
}
