/*
 * Resolves a ChatRepository from Koin on every invocation, forwarding an optional qualifier and
 * parameter definition, so the instance works as a Function0 supplier wherever one is accepted.
 */
package messenger

import org.koin.core.annotation.KoinInternalApi
import app.chat2.ChatRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

@OptIn(KoinInternalApi::class)
private class LazyServiceLookupAlt(
  private val owner: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : Function0<ChatRepository> {

  /**
   * Resolves the repository from the owner's scope, or from the root scope.
   */
  override fun invoke(): ChatRepository {
    // Components that carry their own Koin scope resolve from it; any other component uses the
    // root scope from its container's scope registry.
    val scope: Scope = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
    return scope.get(ChatRepository::class, qualifier, parameters)
  }
}
