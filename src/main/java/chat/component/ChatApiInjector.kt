/*
 * Hands out a ChatRepository from Koin whenever the instance is called as a function. The lookup
 * uses the stored qualifier and parameters and nothing is cached, so every call repeats the
 * resolution.
 */
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package chat.component

import app.chat2.ChatRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.qualifier.Qualifier

class ChatApiInjector(
    private val owner: KoinComponent,
    private val qualifier: Qualifier,
    private val parameters: () -> org.koin.core.parameter.ParametersHolder
) : () -> ChatRepository {
    // Resolves from the owner's own scope when it has one, else from the root scope
    override fun invoke(): ChatRepository {
        val scope = (owner as? KoinScopeComponent)?.scope ?: run {
            owner.getKoin().scopeRegistry.rootScope
        }
        // The parameters lambda goes to Koin as is, and Koin throws if no matching definition
        // exists.
        return scope.get<ChatRepository>(
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
