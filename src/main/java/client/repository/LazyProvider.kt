package client.repository

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.route.SocketClient

/**
 * Resolves a SocketClient from Koin on each call. It uses the owner's scope when the owner has
 * one, and the root scope otherwise.
 */
@OptIn(KoinInternalApi::class)
class LazyProvider(
	val owner: KoinComponent,
	val qualifier: Qualifier?,
	val parameters: (() -> ParametersHolder)?,
) : () -> SocketClient {

	override operator fun invoke(): SocketClient {
		// Prefer the component's own scope, otherwise fall back to the root scope
		val scope = if (owner is KoinScopeComponent) {
			owner.scope
		}
		else {
			// The scopeRegistry access requires the KoinInternalApi opt-in declared on the class.
			owner.getKoin().scopeRegistry.rootScope
		}

		// The qualifier and parameters factory are forwarded unchanged to the chosen scope.
		return scope.get(qualifier, parameters)
	}
}
