package app.keys

/** Koin's qualifier of a definition (decided name: app.keys.Key = Qualifier). */
typealias Key = org.koin.core.qualifier.Qualifier
