package app.scope

import org.koin.core.component.KoinComponent

/**
 * Koin's [KoinComponent]: [KoinComponent.getKoin] looks up the current context on every call
 * instead of caching the store.
 */
typealias ScopeOwner = KoinComponent
