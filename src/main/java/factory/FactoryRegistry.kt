package factory

/**
 * Registry of the extension factories, keyed by the extension class each creates: FastAdapter's
 * extension factories.
 */
typealias FactoryRegistry = com.mikepenz.fastadapter.extensions.ExtensionsFactories
