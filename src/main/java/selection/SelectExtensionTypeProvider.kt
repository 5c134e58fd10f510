package selection

/**
 * Creates the [SelectExtension] of a FastAdapter on demand: FastAdapter's select extension factory.
 */
typealias SelectExtensionTypeProvider = com.mikepenz.fastadapter.select.SelectExtensionFactory
