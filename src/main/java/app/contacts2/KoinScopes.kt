package app.contacts2

import org.koin.core.Koin
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.koin.core.scope.ScopeID

/** Koin's getScopeOrNull and getOrCreateScope under the names the contacts screen calls. */
internal fun Koin.findScope(scopeId: ScopeID): Scope? = getScopeOrNull(scopeId)
internal fun Koin.obtainScope(scopeId: ScopeID, qualifier: Qualifier): Scope = getOrCreateScope(scopeId, qualifier)
