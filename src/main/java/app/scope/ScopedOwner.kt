package app.scope

import org.koin.core.component.KoinScopeComponent

/**
 * Koin's [KoinScopeComponent]: implementers supply only the scope; store lookup comes from
 * ScopeOwner.
 */
typealias ScopedOwner = KoinScopeComponent
