/*
 * Wraps a deferred Koin lookup of SocketClient, resolving it on each invoke with the stored
 * qualifier and parameters.
 */
package app.chat2

import org.koin.core.annotation.KoinInternalApi
import app.route.SocketClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class SocketClientLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> SocketClient {

  /**
   * A KoinScopeComponent supplies its own scope; otherwise the root scope of the component's Koin
   * instance is used.
   */
  override fun invoke(): SocketClient =
    (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
      .get(SocketClient::class, qualifier, parameters)
}
