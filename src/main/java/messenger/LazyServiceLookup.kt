/*
 * Resolves a MessageRepository from Koin each time it is invoked, passing on an optional qualifier
 * and parameter definition, so it can act as a Function0 supplier.
 */
package messenger

import org.koin.core.annotation.KoinInternalApi
import app.chat2.MessageRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in is needed because the root-scope fallback reads Koin's internal scope registry.
 */
@OptIn(KoinInternalApi::class)
private class LazyServiceLookup(
  private val owner: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : Function0<MessageRepository> {

  /**
   * Resolves the repository from the owner's scope, or from the root scope.
   */
  override fun invoke(): MessageRepository {
    // A scope component resolves from its own scope, so scoped definitions are found; any other
    // component falls back to the container's root scope.
    val scope = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
    return scope.get(MessageRepository::class, qualifier, parameters)
  }
}
