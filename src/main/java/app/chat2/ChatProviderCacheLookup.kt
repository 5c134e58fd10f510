/*
 * Wraps a deferred Koin lookup of a LongKeyCache of Chat, so every invoke performs the resolution
 * again instead of holding an instance.
 */
package app.chat2

import org.koin.core.annotation.KoinInternalApi
import cache.LongKeyCache
import co.quateto.core.model.Chat
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ChatProviderCacheLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> LongKeyCache<Chat> {

  /**
   * A KoinScopeComponent resolves from its own scope; any other component falls back to its Koin
   * root scope, using the stored qualifier and parameters.
   */
  override fun invoke(): LongKeyCache<Chat> =
    (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
      .get(LongKeyCache::class, qualifier, parameters)
}
