/*
 * Wraps a deferred Koin lookup of CustomTagRepository, resolving it on every invoke from the
 * component's scope or the root scope.
 */
package app.chat2

import org.koin.core.annotation.KoinInternalApi
import app.repository2.CustomTagRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
internal class CustomTagRepositoryLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> CustomTagRepository {

  /**
   * The scope choice depends only on whether the component is a KoinScopeComponent; the qualifier
   * and parameters pass through unchanged to the scope's get.
   */
  override fun invoke(): CustomTagRepository =
    (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
      .get(CustomTagRepository::class, qualifier, parameters)
}
