package factory

/**
 * Factory whose class is the key FactoryRegistry stores it under: FastAdapter's extension factory.
 */
typealias TypeFactory<T> = com.mikepenz.fastadapter.extensions.ExtensionFactory<T>
