package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.chat2.ChatRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [ChatRepository] from the owner's own scope, or from the root scope
 * when the owner has none.
 */
@OptIn(KoinInternalApi::class)
class ChatServiceLazy(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> ChatRepository {
    override fun invoke(): ChatRepository {
        // A scoped owner uses its own scope. Any other owner uses the root scope. The lookup runs
        // again on every call.
        val store = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        return store.get(ChatRepository::class, qualifier, parameters)
    }
}
