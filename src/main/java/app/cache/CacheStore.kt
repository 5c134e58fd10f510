package app.cache

/**
 * The Markwon instance (the message renderer) under the name the search source injects it by.
 */
typealias CacheStore = io.noties.markwon.Markwon
