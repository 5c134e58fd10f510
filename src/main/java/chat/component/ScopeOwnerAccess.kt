package chat.component

import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.scope.Scope

/** The owner's Koin ([KoinComponent.getKoin]). */
internal val KoinComponent.koin: Koin get() = getKoin()

/** The owner's own scope ([KoinScopeComponent.scope]). */
internal val KoinScopeComponent.scopeKey: Scope get() = scope
